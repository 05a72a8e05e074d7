// Stand-in for Hub's client library: entries added to and removed from an array field (as read from JSON).
package jetbrains.jetpass.rest.dto;

import java.util.List;
import jetbrains.jetpass.api.event.CollectionChange;

public class CollectionChangeJSON extends ChangeJSON implements CollectionChange {
    private List<Object> added;
    private List<Object> removed;

    public List<Object> getAdded() { return added != null ? added : List.of(); }
    public void setAdded(List<Object> added) { this.added = added; }
    public List<Object> getRemoved() { return removed != null ? removed : List.of(); }
    public void setRemoved(List<Object> removed) { this.removed = removed; }
}
