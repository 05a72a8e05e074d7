// Stand-in for Hub's client library: DTO of a user's helpdesk settings for a project.
package jetbrains.jetpass.rest.dto;

import jetbrains.jetpass.api.security.ProjectHelpdeskSettings;

public class ProjectHelpdeskSettingsJSON extends IdItemJSON implements ProjectHelpdeskSettings {
    private ProjectJSON parent;

    public ProjectJSON getParent() { return parent; }
    public void setParent(ProjectJSON parent) { this.parent = parent; }
}
