// Stand-in for Hub's client library: DTO of a user group.
package jetbrains.jetpass.rest.dto;

import java.util.List;
import jetbrains.jetpass.api.authority.UserGroup;

public class UserGroupJSON extends AuthorityHolderJSON implements UserGroup {
    private String name;
    private String description;
    private String iconUrl;
    private Boolean autoJoin;
    private Boolean allUsers;
    private Boolean registeredUsers;
    private ProjectJSON project;
    private List<OrganizationJSON> organizations;
    private List<UserJSON> users;
    private List<UserGroupJSON> subgroups;
    private List<ProjectRoleJSON> projectRoles;

    public UserGroupJSON() {}
    public UserGroupJSON(UserGroup group) {
        setId(group.getId()); name = group.getName(); description = group.getDescription(); iconUrl = group.getIconUrl();
    }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getIconUrl() { return iconUrl; }
    public void setIconUrl(String iconUrl) { this.iconUrl = iconUrl; }
    public Boolean getAutoJoin() { return autoJoin; }
    public void setAutoJoin(Boolean autoJoin) { this.autoJoin = autoJoin; }
    public Boolean isAllUsers() { return is(allUsers); }
    public void setAllUsers(Boolean allUsers) { this.allUsers = allUsers; }
    public Boolean isRegisteredUsers() { return is(registeredUsers); }
    public void setRegisteredUsers(Boolean registeredUsers) { this.registeredUsers = registeredUsers; }
    public ProjectJSON getProject() { return project; }
    public void setProject(ProjectJSON project) { this.project = project; }
    public List<OrganizationJSON> getOrganizations() { return organizations; }
    public void setOrganizations(List<OrganizationJSON> organizations) { this.organizations = organizations; }
    public List<UserJSON> getUsers() { return users; }
    public void setUsers(List<UserJSON> users) { this.users = users; }
    public List<UserGroupJSON> getSubgroups() { return subgroups; }
    public void setSubgroups(List<UserGroupJSON> subgroups) { this.subgroups = subgroups; }
    public List<ProjectRoleJSON> getProjectRoles() { return projectRoles; }
    public void setProjectRoles(List<ProjectRoleJSON> projectRoles) { this.projectRoles = projectRoles; }
}
