// Stand-in for Hub's client library: a user's avatar.
package jetbrains.jetpass.api.authority.profile;

public interface Avatar {
    String getUrl();
}
