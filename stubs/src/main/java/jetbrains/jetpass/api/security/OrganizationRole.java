// Stand-in for Hub's client library: a role granted in an organization.
package jetbrains.jetpass.api.security;

import jetbrains.jetpass.api.IdItem;
import jetbrains.jetpass.api.authority.AuthorityHolder;

public interface OrganizationRole extends IdItem {
    AuthorityHolder getOwner();
    Role getRole();
    Organization getOrganization();
}
