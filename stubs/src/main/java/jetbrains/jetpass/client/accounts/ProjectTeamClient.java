// Stand-in for the Hub client library's project teams client.
package jetbrains.jetpass.client.accounts;

import jetbrains.jetpass.client.BaseFilter;
import jetbrains.jetpass.client.resource.Rest;
import jetbrains.jetpass.rest.dto.ProjectTeamJSON;

public class ProjectTeamClient extends HubResource<ProjectTeamJSON> {
    public ProjectTeamClient(Rest rest) { super(rest, "projectteams", ProjectTeamJSON.class); }

    public Page.ProjectTeamPage getProjectTeamPage(BaseFilter filter, Partial<?> partial) { return page(filter, new Page.ProjectTeamPage()); }

    public ProjectTeamJSON getProjectTeam(String id, Partial<?> partial) { return find(id); }

    public UserGroupClient.UsersClient getUsersClient(String teamId) {
        return new UserGroupClient.UsersClient(rest, "projectteams/" + teamId + "/ownUsers");
    }
}
