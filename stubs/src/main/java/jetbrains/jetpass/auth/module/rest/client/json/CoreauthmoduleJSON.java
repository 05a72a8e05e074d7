// Stand-in for Hub's client library: DTO of Hub's built-in (login and password) authentication module.
package jetbrains.jetpass.auth.module.rest.client.json;

import jetbrains.jetpass.rest.dto.AuthmoduleJSON;

public class CoreauthmoduleJSON extends AuthmoduleJSON {
    private Boolean registrationEnabled;

    public Boolean getRegistrationEnabled() { return registrationEnabled; }
    public void setRegistrationEnabled(Boolean enabled) { this.registrationEnabled = enabled; }
}
