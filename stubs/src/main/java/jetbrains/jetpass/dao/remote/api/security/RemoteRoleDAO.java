// Stand-in for the Hub client library's roles DAO.
package jetbrains.jetpass.dao.remote.api.security;

import jetbrains.jetpass.api.security.Role;
import jetbrains.jetpass.client.accounts.BaseAccountsClient;
import jetbrains.jetpass.dao.remote.api.RemoteDAO;
import jetbrains.jetpass.rest.dto.RoleJSON;

public class RemoteRoleDAO extends RemoteDAO<Role> {
    public RemoteRoleDAO(BaseAccountsClient client) { super(client, "roles", "role", RoleJSON.class); }
}
