// Stand-in for the Hub client library's user groups client (groups, their roles and members).
package jetbrains.jetpass.client.accounts;

import jetbrains.jetpass.client.BaseFilter;
import jetbrains.jetpass.client.resource.Rest;
import jetbrains.jetpass.rest.dto.UserGroupJSON;
import jetbrains.jetpass.rest.dto.UserJSON;

public class UserGroupClient extends HubResource<UserGroupJSON> {
    public UserGroupClient(Rest rest) { super(rest, "usergroups", UserGroupJSON.class); }

    public Page.UserGroupPage getUserGroupPage(BaseFilter filter, Partial<?> partial) { return page(filter, new Page.UserGroupPage()); }

    public UserGroupJSON getUserGroup(String id, Partial<?> partial) { return find(id); }

    public UserGroupJSON getUserGroupByName(String name, Partial<?> partial) { return first("name: {" + name + "}"); }

    public UserGroupJSON createUserGroup(UserGroupJSON group, Partial<?> partial) { return create(group); }

    public ProjectRoleClient.HolderRoles getProjectrolesClient(String groupId) { return new ProjectRoleClient.HolderRoles(rest, groupId); }

    public OrganizationRoleClient.HolderRoles getOrganizationRolesClient(String groupId) {
        return new OrganizationRoleClient.HolderRoles(rest, groupId);
    }

    public UsersClient getUsersClient(String groupId) { return new UsersClient(rest, "usergroups/" + groupId + "/users"); }

    // The direct members of a group or team
    public static class UsersClient extends HubResource<UserJSON> {
        UsersClient(Rest rest, String path) { super(rest, path, UserJSON.class); }

        public void removeUser(String userId) { remove(userId); }
    }
}
