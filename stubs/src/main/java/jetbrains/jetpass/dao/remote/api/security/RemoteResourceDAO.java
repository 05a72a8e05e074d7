// Stand-in for the Hub client library's resources DAO.
package jetbrains.jetpass.dao.remote.api.security;

import jetbrains.jetpass.api.security.Resource;
import jetbrains.jetpass.client.accounts.BaseAccountsClient;
import jetbrains.jetpass.dao.remote.api.RemoteDAO;
import jetbrains.jetpass.rest.dto.ResourceJSON;

public class RemoteResourceDAO extends RemoteDAO<Resource> {
    public RemoteResourceDAO(BaseAccountsClient client) { super(client, "resources", "resource", ResourceJSON.class); }
}
