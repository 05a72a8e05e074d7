// Stand-in for the Hub client library's key stores DAO.
package jetbrains.jetpass.dao.remote.api.ssl;

import java.util.List;
import jetbrains.jetpass.api.ssl.KeyStore;
import jetbrains.jetpass.client.accounts.BaseAccountsClient;
import jetbrains.jetpass.dao.remote.api.RemoteDAO;
import jetbrains.jetpass.rest.dto.KeyStoreJSON;

public class RemoteKeyStoreDAO extends RemoteDAO<KeyStore> {
    public RemoteKeyStoreDAO(BaseAccountsClient client) { super(client, "keystores", "keystore", KeyStoreJSON.class); }

    public List<KeyStore> getByName(String name) { return items("name: {" + name + "}"); }
}
