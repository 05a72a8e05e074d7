// Stand-in for the Hub client library's project roles client (a role of a user or group in a project).
package jetbrains.jetpass.client.accounts;

import jetbrains.jetpass.client.BaseFilter;
import jetbrains.jetpass.client.resource.Rest;
import jetbrains.jetpass.rest.dto.ProjectRoleJSON;

public class ProjectRoleClient extends HubResource<ProjectRoleJSON> {
    public ProjectRoleClient(Rest rest) { super(rest, "projectroles", ProjectRoleJSON.class); }

    public Page.ProjectRolePage getProjectRolePage(BaseFilter filter) { return page(filter, new Page.ProjectRolePage()); }

    public Page.ProjectRolePage getProjectRolePage(BaseFilter filter, Partial<?> partial) { return getProjectRolePage(filter); }

    public ProjectRoleJSON getProjectRole(String id, Partial<?> partial) { return find(id); }

    // The project roles of one holder (user or group): created with the holder as owner
    public static class HolderRoles extends ProjectRoleClient {
        private final String holderId;

        HolderRoles(Rest rest, String holderId) {
            super(rest);
            this.holderId = holderId;
        }

        public ProjectRoleJSON addProjectRole(ProjectRoleJSON role) { return create(role, "owner", holderId); }

        public void removeProjectRole(String id) { remove(id); }
    }
}
