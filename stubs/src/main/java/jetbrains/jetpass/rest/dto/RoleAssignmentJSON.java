// Stand-in for Hub's client library: common part of project and organization roles (owner is typed by "type").
package jetbrains.jetpass.rest.dto;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

public abstract class RoleAssignmentJSON extends IdItemJSON {
    @JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type", defaultImpl = AuthorityHolderJSON.class)
    @JsonSubTypes({@JsonSubTypes.Type(UserJSON.class), @JsonSubTypes.Type(UserGroupJSON.class),
            @JsonSubTypes.Type(ProjectTeamJSON.class), @JsonSubTypes.Type(AuthorityHolderJSON.class)})
    private AuthorityHolderJSON owner;
    private RoleJSON role;

    public AuthorityHolderJSON getOwner() { return owner; }
    public void setOwner(AuthorityHolderJSON owner) { this.owner = owner; }
    public RoleJSON getRole() { return role; }
    public void setRole(RoleJSON role) { this.role = role; }
}
