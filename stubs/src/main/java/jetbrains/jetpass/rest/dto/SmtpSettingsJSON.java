// Stand-in for Hub's client library: DTO of Hub's mail server settings.
package jetbrains.jetpass.rest.dto;

import jetbrains.jetpass.api.settings.SMTPSettings;

public class SmtpSettingsJSON extends SettingsJSON implements SMTPSettings {
    private Boolean enabled;
    private Boolean useDefault;
    private String host;
    private Integer port;
    private String protocol;
    private Boolean smtpAnonymous;
    private String from;
    private String login;
    private String password;
    private KeyStoreJSON keyStore;
    private String envelopeFrom;

    public Boolean getEnabled() { return enabled; }
    public Boolean isEnabled() { return is(enabled); }
    public void setEnabled(Boolean enabled) { this.enabled = enabled; }
    public Boolean getUseDefault() { return useDefault; }
    public void setUseDefault(Boolean useDefault) { this.useDefault = useDefault; }
    public String getHost() { return host; }
    public void setHost(String host) { this.host = host; }
    public Integer getPort() { return port; }
    public void setPort(Integer port) { this.port = port; }
    public String getProtocol() { return protocol; }
    public void setProtocol(String protocol) { this.protocol = protocol; }
    public Boolean getSmtpAnonymous() { return smtpAnonymous; }
    public Boolean isSmtpAnonymous() { return is(smtpAnonymous); }
    public void setSmtpAnonymous(Boolean smtpAnonymous) { this.smtpAnonymous = smtpAnonymous; }
    public String getFrom() { return from; }
    public void setFrom(String from) { this.from = from; }
    public String getLogin() { return login; }
    public void setLogin(String login) { this.login = login; }
    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }
    public KeyStoreJSON getKeyStore() { return keyStore; }
    public void setKeyStore(KeyStoreJSON keyStore) { this.keyStore = keyStore; }
    public String getEnvelopeFrom() { return envelopeFrom; }
    public void setEnvelopeFrom(String envelopeFrom) { this.envelopeFrom = envelopeFrom; }
}
