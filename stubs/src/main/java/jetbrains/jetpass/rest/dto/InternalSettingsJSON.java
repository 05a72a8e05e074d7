// Stand-in for Hub's client library: DTO of Hub's internal settings.
package jetbrains.jetpass.rest.dto;

import jetbrains.jetpass.api.settings.InternalSettings;

public class InternalSettingsJSON extends SettingsJSON implements InternalSettings {
    private String captchaPublicKey;
    private String captchaPrivateKey;

    public String getCaptchaPublicKey() { return captchaPublicKey; }
    public void setCaptchaPublicKey(String key) { this.captchaPublicKey = key; }
    public String getCaptchaPrivateKey() { return captchaPrivateKey; }
    public void setCaptchaPrivateKey(String key) { this.captchaPrivateKey = key; }
}
