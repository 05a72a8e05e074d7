// Stand-in for the Hub client library's project teams DAO.
package jetbrains.jetpass.dao.remote.api.authority;

import jetbrains.jetpass.api.authority.ProjectTeam;
import jetbrains.jetpass.client.accounts.BaseAccountsClient;
import jetbrains.jetpass.dao.remote.api.RemoteDAO;
import jetbrains.jetpass.rest.dto.ProjectTeamJSON;
import jetbrains.jetpass.rest.dto.UserGroupJSON;
import jetbrains.jetpass.rest.dto.UserJSON;

public class RemoteProjectTeamDAO extends RemoteDAO<ProjectTeam> {
    public RemoteProjectTeamDAO(BaseAccountsClient client) { super(client, "projectteams", "projectteam", ProjectTeamJSON.class); }

    public void includeGroup(String teamId, String groupId) {
        UserGroupJSON group = new UserGroupJSON();
        group.setId(groupId);
        dao(() -> rest.call("POST", path + "/" + teamId + "/groups", null, group));
    }

    public void includeUser(String teamId, String userId) {
        UserJSON user = new UserJSON();
        user.setId(userId);
        dao(() -> rest.call("POST", path + "/" + teamId + "/ownUsers", null, user));
    }
}
