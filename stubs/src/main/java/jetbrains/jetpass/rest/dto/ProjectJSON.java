// Stand-in for Hub's client library: DTO of a Hub project.
package jetbrains.jetpass.rest.dto;

import java.util.Calendar;
import java.util.List;
import jetbrains.jetpass.api.security.Project;

public class ProjectJSON extends IdItemJSON implements Project {
    private String key;
    private String name;
    private String description;
    private String icon;
    private Boolean defaultIcon;
    private String iconUrl;
    private UserJSON owner;
    private Calendar creationTime;
    private OrganizationJSON organization;
    private List<ResourceJSON> resources;
    private ProjectTeamJSON team;
    private List<ProjectRoleJSON> projectRoles;
    private List<ProjectRoleJSON> transitiveProjectRoles;
    private ProjectHelpdeskSettingsJSON helpdeskSettings;
    private ProjectTypeJSON projectType;
    private String dashboard;
    private Boolean myFavorite;
    private Boolean archived;
    private Boolean global;
    private Boolean restricted;

    public ProjectJSON() {}
    public ProjectJSON(Project project) { setId(project.getId()); key = project.getKey(); name = project.getName(); }

    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getIcon() { return icon; }
    public void setIcon(String icon) { this.icon = icon; }
    public Boolean getDefaultIcon() { return defaultIcon; }
    public Boolean isDefaultIcon() { return is(defaultIcon); }
    public void setDefaultIcon(Boolean defaultIcon) { this.defaultIcon = defaultIcon; }
    public String getIconUrl() { return iconUrl; }
    public void setIconUrl(String iconUrl) { this.iconUrl = iconUrl; }
    public UserJSON getOwner() { return owner; }
    public void setOwner(UserJSON owner) { this.owner = owner; }
    public Calendar getCreationTime() { return creationTime; }
    public void setCreationTime(Calendar creationTime) { this.creationTime = creationTime; }
    public OrganizationJSON getOrganization() { return organization; }
    public void setOrganization(OrganizationJSON organization) { this.organization = organization; }
    public List<ResourceJSON> getResources() { return resources; }
    public void setResources(List<ResourceJSON> resources) { this.resources = resources; }
    public ProjectTeamJSON getTeam() { return team; }
    public void setTeam(ProjectTeamJSON team) { this.team = team; }
    public List<ProjectRoleJSON> getProjectRoles() { return projectRoles; }
    public void setProjectRoles(List<ProjectRoleJSON> projectRoles) { this.projectRoles = projectRoles; }
    public List<ProjectRoleJSON> getTransitiveProjectRoles() { return transitiveProjectRoles; }
    public void setTransitiveProjectRoles(List<ProjectRoleJSON> roles) { this.transitiveProjectRoles = roles; }
    public ProjectHelpdeskSettingsJSON getHelpdeskSettings() { return helpdeskSettings; }
    public void setHelpdeskSettings(ProjectHelpdeskSettingsJSON settings) { this.helpdeskSettings = settings; }
    public ProjectTypeJSON getProjectType() { return projectType; }
    public void setProjectType(ProjectTypeJSON projectType) { this.projectType = projectType; }
    public String getDashboard() { return dashboard; }
    public void setDashboard(String dashboard) { this.dashboard = dashboard; }
    public Boolean isMyFavorite() { return is(myFavorite); }
    public void setMyFavorite(Boolean myFavorite) { this.myFavorite = myFavorite; }
    public Boolean getArchived() { return archived; }
    public Boolean isArchived() { return is(archived); }
    public void setArchived(Boolean archived) { this.archived = archived; }
    public Boolean isGlobal() { return is(global); }
    public void setGlobal(Boolean global) { this.global = global; }
    public Boolean getRestricted() { return restricted; }
    public Boolean isRestricted() { return is(restricted); }
    public void setRestricted(Boolean restricted) { this.restricted = restricted; }
}
