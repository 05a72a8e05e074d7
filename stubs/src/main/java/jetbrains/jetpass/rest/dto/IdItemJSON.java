// Stand-in for Hub's client library: base of the DTOs that have an id (equal when their ids are).
package jetbrains.jetpass.rest.dto;

import java.util.List;
import jetbrains.jetpass.api.IdItem;

public abstract class IdItemJSON extends BaseJSON implements IdItem {
    private String id;
    private List<AliasJSON> aliases;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public List<AliasJSON> getAliases() { return aliases != null ? aliases : List.of(); }
    public void setAliases(List<AliasJSON> aliases) { this.aliases = aliases; }

    @Override public boolean equals(Object o) {
        return o == this || id != null && o != null && o.getClass() == getClass() && id.equals(((IdItemJSON) o).id);
    }
    @Override public int hashCode() { return id != null ? id.hashCode() : System.identityHashCode(this); }
    @Override public String toString() { return getClass().getSimpleName() + "[" + id + "]"; }
}
