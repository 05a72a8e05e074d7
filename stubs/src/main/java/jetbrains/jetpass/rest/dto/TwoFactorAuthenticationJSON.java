// Stand-in for Hub's client library: DTO of a user's two-factor authentication.
package jetbrains.jetpass.rest.dto;

import jetbrains.jetpass.api.authority.TwoFactorAuthentication;

public class TwoFactorAuthenticationJSON extends BaseJSON implements TwoFactorAuthentication {
    private Boolean enabled;

    public Boolean getEnabled() { return enabled; }
    public Boolean isEnabled() { return is(enabled); }
    public void setEnabled(Boolean enabled) { this.enabled = enabled; }
}
