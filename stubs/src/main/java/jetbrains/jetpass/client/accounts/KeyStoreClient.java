// Stand-in for the Hub client library's key stores client.
package jetbrains.jetpass.client.accounts;

import jetbrains.jetpass.client.BaseFilter;
import jetbrains.jetpass.client.resource.Rest;
import jetbrains.jetpass.rest.dto.KeyStoreJSON;

public class KeyStoreClient extends HubResource<KeyStoreJSON> {
    public KeyStoreClient(Rest rest) { super(rest, "keystores", KeyStoreJSON.class); }

    public Page.KeyStorePage getKeyStorePage(BaseFilter filter, Partial<?> partial) { return page(filter, new Page.KeyStorePage()); }

    public KeyStoreJSON getKeyStore(String id, Partial<?> partial) { return find(id); }

    public KeyStoreJSON createKeyStore(KeyStoreJSON keyStore, Partial<?> partial) { return create(keyStore); }

    public KeyStoreJSON updateKeyStore(String id, KeyStoreJSON keyStore) { return update(id, keyStore); }

    public void deleteKeyStore(String id) { remove(id); }
}
