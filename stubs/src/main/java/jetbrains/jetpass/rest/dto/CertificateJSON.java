// Stand-in for Hub's client library: DTO of a trusted certificate.
package jetbrains.jetpass.rest.dto;

import jetbrains.jetpass.api.ssl.Certificate;

public class CertificateJSON extends IdItemJSON implements Certificate {
    private String name;
    private String algorithm;
    private String data;
    private Boolean disabled;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getAlgorithm() { return algorithm; }
    public void setAlgorithm(String algorithm) { this.algorithm = algorithm; }
    public String getData() { return data; }
    public void setData(String data) { this.data = data; }
    public Boolean isDisabled() { return is(disabled); }
    public void setDisabled(Boolean disabled) { this.disabled = disabled; }
}
