// Stand-in for the Hub client library's organizations DAO.
package jetbrains.jetpass.dao.remote.api.security;

import jetbrains.jetpass.api.security.Organization;
import jetbrains.jetpass.client.accounts.BaseAccountsClient;
import jetbrains.jetpass.dao.remote.api.RemoteDAO;
import jetbrains.jetpass.rest.dto.OrganizationJSON;

public class RemoteOrganizationDAO extends RemoteDAO<Organization> {
    public RemoteOrganizationDAO(BaseAccountsClient client) { super(client, "organizations", "organization", OrganizationJSON.class); }

    public void removeProject(String organizationId, String projectId) {
        dao(() -> rest.call("DELETE", path + "/" + organizationId + "/projects/" + projectId, null, null));
    }
}
