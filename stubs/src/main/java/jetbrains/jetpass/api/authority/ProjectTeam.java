// Stand-in for Hub's client library: the team of a Hub project.
package jetbrains.jetpass.api.authority;

import java.util.Collection;
import jetbrains.jetpass.api.security.Project;
import jetbrains.jetpass.api.security.ProjectRole;

public interface ProjectTeam extends AuthorityHolder {
    String getName();
    Project getProject();
    Collection<? extends User> getUsers();
    Collection<? extends User> getOwnUsers();
    Collection<? extends UserGroup> getGroups();
    Collection<? extends ProjectRole> getProjectRoles();
}
