// Stand-in for Hub's client library: licence data sent with a service.
package jetbrains.jetpass.rest.dto;

public class LicenseJSON extends BaseJSON {
    private String licenseName;
    private String licenseKey;

    public String getLicenseName() { return licenseName; }
    public void setLicenseName(String licenseName) { this.licenseName = licenseName; }
    public String getLicenseKey() { return licenseKey; }
    public void setLicenseKey(String licenseKey) { this.licenseKey = licenseKey; }
}
