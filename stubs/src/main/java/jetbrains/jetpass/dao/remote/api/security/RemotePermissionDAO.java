// Stand-in for the Hub client library's permissions DAO.
package jetbrains.jetpass.dao.remote.api.security;

import jetbrains.jetpass.api.security.Permission;
import jetbrains.jetpass.client.accounts.BaseAccountsClient;
import jetbrains.jetpass.dao.remote.api.RemoteDAO;
import jetbrains.jetpass.rest.dto.PermissionJSON;

public class RemotePermissionDAO extends RemoteDAO<Permission> {
    public RemotePermissionDAO(BaseAccountsClient client) { super(client, "permissions", "permission", PermissionJSON.class); }
}
