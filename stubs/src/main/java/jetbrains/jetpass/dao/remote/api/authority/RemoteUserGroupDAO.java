// Stand-in for the Hub client library's user groups DAO; the root group is the one of all users.
package jetbrains.jetpass.dao.remote.api.authority;

import java.util.List;
import jetbrains.jetpass.api.authority.UserGroup;
import jetbrains.jetpass.client.accounts.BaseAccountsClient;
import jetbrains.jetpass.dao.remote.api.RemoteDAO;
import jetbrains.jetpass.rest.dto.UserGroupJSON;

public class RemoteUserGroupDAO extends RemoteDAO<UserGroup> {
    public RemoteUserGroupDAO(BaseAccountsClient client) { super(client, "usergroups", "usergroup", UserGroupJSON.class); }

    public UserGroup getRootUserGroup() {
        List<UserGroup> groups = items("allUsers: true");
        if (groups.isEmpty()) throw new IllegalStateException("Hub has no group of all users");
        return groups.get(0);
    }
}
