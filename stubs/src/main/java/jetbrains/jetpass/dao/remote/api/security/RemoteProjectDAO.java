// Stand-in for the Hub client library's projects DAO; a resource belongs to one project at a time.
package jetbrains.jetpass.dao.remote.api.security;

import java.util.List;
import javax.ws.rs.NotFoundException;
import jetbrains.jetpass.api.security.Project;
import jetbrains.jetpass.client.accounts.BaseAccountsClient;
import jetbrains.jetpass.client.accounts.ProjectClient;
import jetbrains.jetpass.dao.remote.api.RemoteDAO;
import jetbrains.jetpass.rest.dto.ProjectJSON;
import jetbrains.jetpass.rest.dto.ResourceJSON;

public class RemoteProjectDAO extends RemoteDAO<Project> {
    public RemoteProjectDAO(BaseAccountsClient client) { super(client, "projects", "project", ProjectJSON.class); }

    public ProjectClient getClient() { return client.getProjectClient(); }

    public List<Project> getAllItems(boolean includeArchived) {
        List<Project> projects = getAllItems();
        if (!includeArchived) projects.removeIf(Project::isArchived);
        return projects;
    }

    // Moves the resource from the project it is in (if any) to this one
    public void addResource(String projectId, String resourceId) {
        String previous = rest.call("GET", "resources/" + resourceId, null, null).path("project").path("id").asText(null);
        if (previous != null && !previous.equals(projectId)) {
            try {
                rest.call("DELETE", path + "/" + previous + "/resources/" + resourceId, null, null);
            } catch (NotFoundException e) {
                // the resource names its project itself: nothing to take away
            }
        }
        ResourceJSON resource = new ResourceJSON();
        resource.setId(resourceId);
        dao(() -> rest.call("POST", path + "/" + projectId + "/resources", null, resource));
    }
}
