// Stand-in for Hub's client library: an entry of Hub's change feed.
package jetbrains.jetpass.api.event;

import java.util.List;

public interface Event {
    String getId();
    String getTargetType();
    String getTargetId();
    String getType();
    String getAuthor();
    Long getTimestamp();
    List<? extends Change> getChanges();
}
