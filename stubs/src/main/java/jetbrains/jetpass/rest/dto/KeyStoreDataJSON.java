// Stand-in for Hub's client library: the content of a key store (base64 bytes and password).
package jetbrains.jetpass.rest.dto;

public class KeyStoreDataJSON extends BaseJSON {
    private String bytes;
    private String password;

    public String getBytes() { return bytes; }
    public void setBytes(String bytes) { this.bytes = bytes; }
    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }
}
