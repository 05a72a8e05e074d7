// Stand-in for Hub's client library: DTO of a user's email.
package jetbrains.jetpass.rest.dto;

import jetbrains.jetpass.api.authority.profile.Email;

public class EmailJSON extends BaseJSON implements Email {
    private String email;
    private Boolean verified;

    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }
    public Boolean getVerified() { return verified; }
    public Boolean isVerified() { return is(verified); }
    public void setVerified(Boolean verified) { this.verified = verified; }
}
