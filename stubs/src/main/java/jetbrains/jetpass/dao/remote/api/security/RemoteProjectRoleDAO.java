// Stand-in for the Hub client library's project roles DAO.
package jetbrains.jetpass.dao.remote.api.security;

import jetbrains.jetpass.api.security.ProjectRole;
import jetbrains.jetpass.client.accounts.BaseAccountsClient;
import jetbrains.jetpass.dao.remote.api.RemoteDAO;
import jetbrains.jetpass.rest.dto.ProjectRoleJSON;

public class RemoteProjectRoleDAO extends RemoteDAO<ProjectRole> {
    public RemoteProjectRoleDAO(BaseAccountsClient client) { super(client, "projectroles", "projectrole", ProjectRoleJSON.class); }
}
