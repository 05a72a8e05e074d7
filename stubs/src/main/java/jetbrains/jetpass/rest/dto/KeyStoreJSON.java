// Stand-in for Hub's client library: DTO of a key store.
package jetbrains.jetpass.rest.dto;

import jetbrains.jetpass.api.ssl.KeyStore;

public class KeyStoreJSON extends IdItemJSON implements KeyStore {
    private String name;
    private KeyStoreDataJSON data;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public KeyStoreDataJSON getData() { return data; }
    public void setData(KeyStoreDataJSON data) { this.data = data; }
}
