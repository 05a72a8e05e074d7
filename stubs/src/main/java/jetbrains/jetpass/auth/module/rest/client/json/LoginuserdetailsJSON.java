// Stand-in for Hub's client library: login, email and hashed password of a user.
package jetbrains.jetpass.auth.module.rest.client.json;

import jetbrains.jetpass.rest.dto.EmailJSON;

public class LoginuserdetailsJSON extends CoreuserdetailsJSON {
    private String login;
    private EmailJSON email;
    private ShapasswordJSON password;

    public String getLogin() { return login; }
    public void setLogin(String login) { this.login = login; }
    public EmailJSON getEmail() { return email; }
    public void setEmail(EmailJSON email) { this.email = email; }
    public ShapasswordJSON getPassword() { return password; }
    public void setPassword(ShapasswordJSON password) { this.password = password; }
}
