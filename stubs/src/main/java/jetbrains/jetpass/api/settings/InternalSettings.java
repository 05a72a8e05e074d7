// Stand-in for Hub's client library: Hub's internal settings (captcha keys).
package jetbrains.jetpass.api.settings;

public interface InternalSettings extends Settings {
    String getCaptchaPublicKey();
    String getCaptchaPrivateKey();
}
