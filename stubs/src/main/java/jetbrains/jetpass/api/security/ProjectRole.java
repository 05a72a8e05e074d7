// Stand-in for Hub's client library: a role granted in a project.
package jetbrains.jetpass.api.security;

import jetbrains.jetpass.api.IdItem;
import jetbrains.jetpass.api.authority.AuthorityHolder;

public interface ProjectRole extends IdItem {
    AuthorityHolder getOwner();
    Role getRole();
    Project getProject();
}
