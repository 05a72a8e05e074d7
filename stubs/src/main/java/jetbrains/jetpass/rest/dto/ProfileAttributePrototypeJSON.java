// Stand-in for Hub's client library: DTO of a custom profile attribute's definition.
package jetbrains.jetpass.rest.dto;

import jetbrains.jetpass.api.authority.profile.ProfileAttributePrototype;

public class ProfileAttributePrototypeJSON extends IdItemJSON implements ProfileAttributePrototype {
    private String name;
    private String type;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
}
