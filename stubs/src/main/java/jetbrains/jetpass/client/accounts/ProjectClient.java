// Stand-in for the Hub client library's projects client.
package jetbrains.jetpass.client.accounts;

import jetbrains.jetpass.client.BaseFilter;
import jetbrains.jetpass.client.resource.Rest;
import jetbrains.jetpass.rest.dto.ProjectJSON;
import jetbrains.jetpass.rest.dto.ResourceJSON;

public class ProjectClient extends HubResource<ProjectJSON> {
    public ProjectClient(Rest rest) { super(rest, "projects", ProjectJSON.class); }

    public static ProjectFilter filter() { return new ProjectFilter(); }

    // Archived projects are left out unless the filter asks for them
    public Page.ProjectPage getProjectPage(BaseFilter filter, Partial<?> partial) {
        Page.ProjectPage page = page(filter, new Page.ProjectPage());
        boolean archived = filter instanceof ProjectFilter && Boolean.TRUE.equals(((ProjectFilter) filter).getArchived());
        if (!archived) page.getItems().removeIf(ProjectJSON::isArchived);
        return page;
    }

    public ProjectJSON getProject(String id, Partial<?> partial) { return find(id); }

    public ProjectJSON createProject(ProjectJSON project, Partial<?> partial) { return create(project); }

    public ProjectJSON updateProject(String id, ProjectJSON project) { return update(id, project); }

    // Deletes the project; its resources move to the successor project when one is given
    public void deleteProject(String id, String successorId) {
        ProjectJSON project = find(id);
        if (project != null && successorId != null && project.getResources() != null) {
            for (ResourceJSON resource : project.getResources()) {
                ResourceJSON ref = new ResourceJSON();
                ref.setId(resource.getId());
                rest.call("POST", "projects/" + successorId + "/resources", null, ref);
            }
        }
        remove(id);
    }
}
