// Stand-in for Hub's client library: DTO of a service's licence settings.
package jetbrains.jetpass.rest.dto;

import jetbrains.jetpass.api.settings.LicenseSettings;

public class LicenseSettingsJSON extends SettingsJSON implements LicenseSettings {
    private ServiceJSON service;
    private String licenseName;
    private String licenseKey;

    public ServiceJSON getService() { return service; }
    public void setService(ServiceJSON service) { this.service = service; }
    public String getLicenseName() { return licenseName; }
    public void setLicenseName(String licenseName) { this.licenseName = licenseName; }
    public String getLicenseKey() { return licenseKey; }
    public void setLicenseKey(String licenseKey) { this.licenseKey = licenseKey; }
}
