// Stand-in for Hub's client library: entries added to and removed from an array field.
package jetbrains.jetpass.api.event;

import java.util.List;

public interface CollectionChange extends Change {
    List<?> getAdded();
    List<?> getRemoved();
}
