// Stand-in for Hub's client library: DTO of a user's WebAuthn device.
package jetbrains.jetpass.rest.dto;

import jetbrains.jetpass.api.authority.WebauthnDevice;

public class WebauthnDeviceJSON extends BaseJSON implements WebauthnDevice {
    private Boolean enabled;

    public Boolean getEnabled() { return enabled; }
    public Boolean isEnabled() { return is(enabled); }
    public void setEnabled(Boolean enabled) { this.enabled = enabled; }
}
