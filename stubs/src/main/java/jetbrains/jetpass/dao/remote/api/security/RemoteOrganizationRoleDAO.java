// Stand-in for the Hub client library's organization roles DAO.
package jetbrains.jetpass.dao.remote.api.security;

import jetbrains.jetpass.api.security.OrganizationRole;
import jetbrains.jetpass.client.accounts.BaseAccountsClient;
import jetbrains.jetpass.dao.remote.api.RemoteDAO;
import jetbrains.jetpass.rest.dto.OrganizationRoleJSON;

public class RemoteOrganizationRoleDAO extends RemoteDAO<OrganizationRole> {
    public RemoteOrganizationRoleDAO(BaseAccountsClient client) { super(client, "organizationroles", "organizationrole", OrganizationRoleJSON.class); }
}
