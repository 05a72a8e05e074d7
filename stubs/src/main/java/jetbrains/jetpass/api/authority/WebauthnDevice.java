// Stand-in for Hub's client library: a user's WebAuthn device state.
package jetbrains.jetpass.api.authority;

public interface WebauthnDevice {
    Boolean isEnabled();
}
