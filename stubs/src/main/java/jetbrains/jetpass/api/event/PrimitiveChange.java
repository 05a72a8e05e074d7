// Stand-in for Hub's client library: a change of a plain field (values as strings).
package jetbrains.jetpass.api.event;

public interface PrimitiveChange extends Change {
    String getOldValue();
    String getNewValue();
}
