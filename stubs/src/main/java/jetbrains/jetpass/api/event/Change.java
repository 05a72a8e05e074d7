// Stand-in for Hub's client library: a change of one field in an event.
package jetbrains.jetpass.api.event;

public interface Change {
    String getFieldName();
}
