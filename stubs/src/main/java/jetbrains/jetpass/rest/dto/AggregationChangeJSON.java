// Stand-in for Hub's client library: changes inside a nested object.
package jetbrains.jetpass.rest.dto;

import java.util.List;
import jetbrains.jetpass.api.event.AggregationChange;

public class AggregationChangeJSON extends ChangeJSON implements AggregationChange {
    private List<ChangeJSON> childChanges;

    public List<ChangeJSON> getChildChanges() { return childChanges != null ? childChanges : List.of(); }
    public void setChildChanges(List<ChangeJSON> childChanges) { this.childChanges = childChanges; }
}
