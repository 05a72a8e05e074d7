// Stand-in for Hub's client library: base DTO of a user's details (credentials); "type" holds the simple class name.
package jetbrains.jetpass.rest.dto;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import jetbrains.jetpass.auth.module.rest.client.json.CoreuserdetailsJSON;
import jetbrains.jetpass.auth.module.rest.client.json.LoginuserdetailsJSON;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type", defaultImpl = DetailsJSON.class)
@JsonSubTypes({@JsonSubTypes.Type(DetailsJSON.class), @JsonSubTypes.Type(CoreuserdetailsJSON.class),
        @JsonSubTypes.Type(LoginuserdetailsJSON.class)})
public class DetailsJSON extends IdItemJSON {
    private ServiceJSON originService;

    public ServiceJSON getOriginService() { return originService; }
    public void setOriginService(ServiceJSON originService) { this.originService = originService; }
}
