// Stand-in for Hub's client library: DTO of a project role.
package jetbrains.jetpass.rest.dto;

import jetbrains.jetpass.api.security.ProjectRole;

public class ProjectRoleJSON extends RoleAssignmentJSON implements ProjectRole {
    private ProjectJSON project;

    public ProjectJSON getProject() { return project; }
    public void setProject(ProjectJSON project) { this.project = project; }
}
