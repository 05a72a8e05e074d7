// Stand-in for the Hub client library's DAO listener: told of each Hub event on the DAO's items.
package jetbrains.jetpass.dao.api;

import jetbrains.jetpass.api.event.Event;

public interface Listener<T> {
    void added(Event event);

    void updated(Event event);

    void removed(Event event);
}
