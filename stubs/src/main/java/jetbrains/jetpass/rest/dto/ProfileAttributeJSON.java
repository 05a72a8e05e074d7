// Stand-in for Hub's client library: DTO of a custom profile attribute.
package jetbrains.jetpass.rest.dto;

import jetbrains.jetpass.api.authority.profile.ProfileAttribute;

public class ProfileAttributeJSON extends BaseJSON implements ProfileAttribute {
    private ProfileAttributePrototypeJSON prototype;
    private String value;

    public ProfileAttributePrototypeJSON getPrototype() { return prototype; }
    public void setPrototype(ProfileAttributePrototypeJSON prototype) { this.prototype = prototype; }
    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }
}
