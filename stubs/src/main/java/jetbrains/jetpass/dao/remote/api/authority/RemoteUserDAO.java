// Stand-in for the Hub client library's users DAO.
package jetbrains.jetpass.dao.remote.api.authority;

import jetbrains.jetpass.api.authority.User;
import jetbrains.jetpass.client.accounts.BaseAccountsClient;
import jetbrains.jetpass.client.accounts.UserClient;
import jetbrains.jetpass.dao.remote.api.RemoteDAO;
import jetbrains.jetpass.rest.dto.UserJSON;

public class RemoteUserDAO extends RemoteDAO<User> {
    public RemoteUserDAO(BaseAccountsClient client) { super(client, "users", "user", UserJSON.class); }

    public UserClient getClient() { return client.getUserClient(); }
}
