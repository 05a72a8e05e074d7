// Stand-in for Hub's client library: a user's two-factor authentication state.
package jetbrains.jetpass.api.authority;

public interface TwoFactorAuthentication {
    Boolean isEnabled();
}
