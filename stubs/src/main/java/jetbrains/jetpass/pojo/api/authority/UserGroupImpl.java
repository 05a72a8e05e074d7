// Stand-in for Hub's client library: a plain user group; written as JSON like the DTOs (nulls left out).
package jetbrains.jetpass.pojo.api.authority;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonInclude;
import java.util.List;
import jetbrains.jetpass.api.Alias;
import jetbrains.jetpass.api.authority.UserGroup;
import jetbrains.jetpass.api.security.Organization;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE,
        setterVisibility = Visibility.NONE)
public class UserGroupImpl implements UserGroup {
    private String id;
    private String name;
    private String description;
    private String iconUrl;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getIconUrl() { return iconUrl; }
    public void setIconUrl(String iconUrl) { this.iconUrl = iconUrl; }
    /**
     * These five getters give fixed values in this stub: isAllUsers and isRegisteredUsers are
     * always false, and aliases, organizations and subgroups are always empty lists with no
     * setters. The client library's UserGroupImpl keeps these values for each group.
     */
    public List<Alias> getAliases() { return List.of(); }
    public Boolean isRegisteredUsers() { return false; }
    public Boolean isAllUsers() { return false; }
    public List<Organization> getOrganizations() { return List.of(); }
    public List<UserGroup> getSubgroups() { return List.of(); }
}
