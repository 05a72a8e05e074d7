// Stand-in for Hub's client library: DTO of a role.
package jetbrains.jetpass.rest.dto;

import java.util.List;
import jetbrains.jetpass.api.security.Role;

public class RoleJSON extends IdItemJSON implements Role {
    private String name;
    private String description;
    private String key;
    private Boolean immutable;
    private List<PermissionJSON> permissions;

    public RoleJSON() {}
    public RoleJSON(Role role) { setId(role.getId()); key = role.getKey(); name = role.getName(); }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public Boolean isImmutable() { return is(immutable); }
    public void setImmutable(Boolean immutable) { this.immutable = immutable; }
    public List<PermissionJSON> getPermissions() { return permissions; }
    public void setPermissions(List<PermissionJSON> permissions) { this.permissions = permissions; }
}
