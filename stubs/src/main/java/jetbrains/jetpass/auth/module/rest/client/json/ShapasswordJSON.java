// Stand-in for Hub's client library: a password as hex SHA-256 of (salt + password) and its salt.
package jetbrains.jetpass.auth.module.rest.client.json;

public class ShapasswordJSON extends PasswordJSON {
    private String hashedValue;
    private String salt;

    public String getHashedValue() { return hashedValue; }
    public void setHashedValue(String hashedValue) { this.hashedValue = hashedValue; }
    public String getSalt() { return salt; }
    public void setSalt(String salt) { this.salt = salt; }
}
