// Stand-in for Hub's client library: DTO of Hub's public settings.
package jetbrains.jetpass.rest.dto;

import jetbrains.jetpass.api.settings.PublicSettings;

public class PublicSettingsJSON extends SettingsJSON implements PublicSettings {
    private LocaleJSON locale;
    private String companyLogo;
    private Boolean hubMottoHidden;
    private Boolean emailVerificationRequired;

    public LocaleJSON getLocale() { return locale; }
    public void setLocale(LocaleJSON locale) { this.locale = locale; }
    public String getCompanyLogo() { return companyLogo; }
    public void setCompanyLogo(String companyLogo) { this.companyLogo = companyLogo; }
    public Boolean getHubMottoHidden() { return hubMottoHidden; }
    public void setHubMottoHidden(Boolean hubMottoHidden) { this.hubMottoHidden = hubMottoHidden; }
    public Boolean isEmailVerificationRequired() { return is(emailVerificationRequired); }
    public void setEmailVerificationRequired(Boolean required) { this.emailVerificationRequired = required; }
}
