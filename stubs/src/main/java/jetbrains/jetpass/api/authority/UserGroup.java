// Stand-in for Hub's client library: a Hub user group.
package jetbrains.jetpass.api.authority;

import java.util.Collection;
import jetbrains.jetpass.api.security.Organization;

public interface UserGroup extends AuthorityHolder {
    String getName();
    String getDescription();
    String getIconUrl();
    Boolean isRegisteredUsers();
    Boolean isAllUsers();
    Collection<? extends Organization> getOrganizations();
    Collection<? extends UserGroup> getSubgroups();
}
