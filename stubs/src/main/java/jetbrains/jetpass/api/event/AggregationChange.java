// Stand-in for Hub's client library: changes inside a nested object.
package jetbrains.jetpass.api.event;

import java.util.List;

public interface AggregationChange extends Change {
    List<? extends Change> getChildChanges();
}
