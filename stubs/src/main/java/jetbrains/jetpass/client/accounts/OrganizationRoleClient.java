// Stand-in for the Hub client library's organization roles client (a role of a user or group in an organization).
package jetbrains.jetpass.client.accounts;

import jetbrains.jetpass.client.BaseFilter;
import jetbrains.jetpass.client.resource.Rest;
import jetbrains.jetpass.rest.dto.OrganizationRoleJSON;

public class OrganizationRoleClient extends HubResource<OrganizationRoleJSON> {
    public OrganizationRoleClient(Rest rest) { super(rest, "organizationroles", OrganizationRoleJSON.class); }

    public Page.OrganizationRolePage getOrganizationRolePage(BaseFilter filter) { return page(filter, new Page.OrganizationRolePage()); }

    public Page.OrganizationRolePage getOrganizationRolePage(BaseFilter filter, Partial<?> partial) { return getOrganizationRolePage(filter); }

    public OrganizationRoleJSON getOrganizationRole(String id, Partial<?> partial) { return find(id); }

    // The organization roles of one holder (user or group): created with the holder as owner
    public static class HolderRoles extends OrganizationRoleClient {
        private final String holderId;

        HolderRoles(Rest rest, String holderId) {
            super(rest);
            this.holderId = holderId;
        }

        public OrganizationRoleJSON addOrganizationRole(OrganizationRoleJSON role) { return create(role, "owner", holderId); }
    }
}
