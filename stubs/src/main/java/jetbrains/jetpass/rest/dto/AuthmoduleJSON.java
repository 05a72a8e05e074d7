// Stand-in for Hub's client library: base DTO of an authentication module; "type" holds the simple class name.
package jetbrains.jetpass.rest.dto;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import jetbrains.jetpass.auth.module.rest.client.json.CoreauthmoduleJSON;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type", defaultImpl = AuthmoduleJSON.class)
@JsonSubTypes({@JsonSubTypes.Type(AuthmoduleJSON.class), @JsonSubTypes.Type(CoreauthmoduleJSON.class)})
public class AuthmoduleJSON extends IdItemJSON {
    private String name;
    private Boolean disabled;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public Boolean getDisabled() { return disabled; }
    public void setDisabled(Boolean disabled) { this.disabled = disabled; }
}
