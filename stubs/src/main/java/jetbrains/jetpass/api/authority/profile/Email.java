// Stand-in for Hub's client library: a user's email.
package jetbrains.jetpass.api.authority.profile;

public interface Email {
    String getEmail();
    Boolean isVerified();
}
