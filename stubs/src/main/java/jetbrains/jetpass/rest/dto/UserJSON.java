// Stand-in for Hub's client library: DTO of a user.
package jetbrains.jetpass.rest.dto;

import java.util.ArrayList;
import java.util.List;
import jetbrains.jetpass.api.authority.User;

public class UserJSON extends AuthorityHolderJSON implements User {
    private String login;
    private String name;
    private Boolean banned;
    private String banReason;
    private String banBadge;
    private Boolean guest;
    private ProfileJSON profile;
    private List<UserGroupJSON> groups;
    private List<UserGroupJSON> transitiveGroups;
    private List<OrganizationJSON> organizations;
    private List<OrganizationJSON> transitiveOrganizations;
    private List<ProjectTeamJSON> transitiveTeams;
    private List<ProjectJSON> favoriteProjects;
    private List<ProjectHelpdeskSettingsJSON> helpdeskProjectSettings;
    private UserTypeJSON userType;
    private Boolean requiredTwoFactorAuthentication;
    private TwoFactorAuthenticationJSON twoFactorAuthentication;
    private WebauthnDeviceJSON webauthnDevice;
    private List<DetailsJSON> details;
    private List<ProjectRoleJSON> projectRoles;

    public UserJSON() {}
    public UserJSON(User user) { setId(user.getId()); login = user.getLogin(); name = user.getName(); }

    public String getLogin() { return login; }
    public void setLogin(String login) { this.login = login; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public Boolean getBanned() { return banned; }
    public Boolean isBanned() { return is(banned); }
    public void setBanned(Boolean banned) { this.banned = banned; }
    public String getBanReason() { return banReason; }
    public void setBanReason(String banReason) { this.banReason = banReason; }
    public String getBanBadge() { return banBadge; }
    public void setBanBadge(String banBadge) { this.banBadge = banBadge; }
    public Boolean isGuest() { return is(guest); }
    public void setGuest(Boolean guest) { this.guest = guest; }
    public ProfileJSON getProfile() { return profile; }
    public void setProfile(ProfileJSON profile) { this.profile = profile; }
    public List<UserGroupJSON> getGroups() { return groups; }
    public void setGroups(List<UserGroupJSON> groups) { this.groups = groups; }
    public List<UserGroupJSON> getTransitiveGroups() { return transitiveGroups; }
    public void setTransitiveGroups(List<UserGroupJSON> groups) { this.transitiveGroups = groups; }
    public List<OrganizationJSON> getOrganizations() { return organizations; }
    public void setOrganizations(List<OrganizationJSON> organizations) { this.organizations = organizations; }
    public List<OrganizationJSON> getTransitiveOrganizations() { return transitiveOrganizations; }
    public void setTransitiveOrganizations(List<OrganizationJSON> organizations) { this.transitiveOrganizations = organizations; }
    public List<ProjectTeamJSON> getTransitiveTeams() { return transitiveTeams; }
    public void setTransitiveTeams(List<ProjectTeamJSON> teams) { this.transitiveTeams = teams; }
    public List<ProjectJSON> getFavoriteProjects() { return favoriteProjects; }
    public void setFavoriteProjects(List<ProjectJSON> projects) { this.favoriteProjects = projects; }
    public List<ProjectHelpdeskSettingsJSON> getHelpdeskProjectSettings() { return helpdeskProjectSettings; }
    public void setHelpdeskProjectSettings(List<ProjectHelpdeskSettingsJSON> settings) { this.helpdeskProjectSettings = settings; }
    public UserTypeJSON getUserType() { return userType; }
    public void setUserType(UserTypeJSON userType) { this.userType = userType; }
    public Boolean isRequiredTwoFactorAuthentication() { return is(requiredTwoFactorAuthentication); }
    public void setRequiredTwoFactorAuthentication(Boolean required) { this.requiredTwoFactorAuthentication = required; }
    public TwoFactorAuthenticationJSON getTwoFactorAuthentication() { return twoFactorAuthentication; }
    public void setTwoFactorAuthentication(TwoFactorAuthenticationJSON tfa) { this.twoFactorAuthentication = tfa; }
    public WebauthnDeviceJSON getWebauthnDevice() { return webauthnDevice; }
    public void setWebauthnDevice(WebauthnDeviceJSON device) { this.webauthnDevice = device; }
    public Iterable<DetailsJSON> getDetails() { return details; }
    public void setDetails(Iterable<DetailsJSON> details) {
        if (details == null) { this.details = null; return; }
        this.details = new ArrayList<>();
        details.forEach(this.details::add);
    }
    public List<ProjectRoleJSON> getProjectRoles() { return projectRoles; }
    public void setProjectRoles(List<ProjectRoleJSON> projectRoles) { this.projectRoles = projectRoles; }
}
