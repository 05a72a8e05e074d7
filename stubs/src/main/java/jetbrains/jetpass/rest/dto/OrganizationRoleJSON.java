// Stand-in for Hub's client library: DTO of an organization role.
package jetbrains.jetpass.rest.dto;

import jetbrains.jetpass.api.security.OrganizationRole;

public class OrganizationRoleJSON extends RoleAssignmentJSON implements OrganizationRole {
    private OrganizationJSON organization;

    public OrganizationJSON getOrganization() { return organization; }
    public void setOrganization(OrganizationJSON organization) { this.organization = organization; }
}
