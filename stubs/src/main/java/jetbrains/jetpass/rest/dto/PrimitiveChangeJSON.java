// Stand-in for Hub's client library: a change of a plain field.
package jetbrains.jetpass.rest.dto;

import jetbrains.jetpass.api.event.PrimitiveChange;

public class PrimitiveChangeJSON extends ChangeJSON implements PrimitiveChange {
    private String oldValue;
    private String newValue;

    public String getOldValue() { return oldValue; }
    public void setOldValue(String oldValue) { this.oldValue = oldValue; }
    public String getNewValue() { return newValue; }
    public void setNewValue(String newValue) { this.newValue = newValue; }
}
