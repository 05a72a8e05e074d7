// Stand-in for Hub's client library: user details kept by the built-in authentication module.
package jetbrains.jetpass.auth.module.rest.client.json;

import jetbrains.jetpass.rest.dto.DetailsJSON;

public class CoreuserdetailsJSON extends DetailsJSON {
    private Boolean passwordChangeRequired;

    public Boolean getPasswordChangeRequired() { return passwordChangeRequired; }
    public void setPasswordChangeRequired(Boolean required) { this.passwordChangeRequired = required; }
}
