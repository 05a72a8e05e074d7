// Stand-in for the Hub client library's users client (users, their roles, favourite projects and details).
package jetbrains.jetpass.client.accounts;

import jetbrains.jetpass.client.BaseFilter;
import jetbrains.jetpass.client.resource.Rest;
import jetbrains.jetpass.rest.dto.DetailsJSON;
import jetbrains.jetpass.rest.dto.ProjectJSON;
import jetbrains.jetpass.rest.dto.UserJSON;

public class UserClient extends HubResource<UserJSON> {
    public UserClient(Rest rest) { super(rest, "users", UserJSON.class); }

    public Page.UserPage getUserPage(BaseFilter filter, Partial<?> partial) { return page(filter, new Page.UserPage()); }

    public UserJSON getUser(String id, Partial<?> partial) { return find(id); }

    public UserJSON createUser(UserJSON user, Partial<?> partial) { return create(user); }

    public UserJSON updateUser(String id, UserJSON user) { return update(id, user); }

    public ProjectRoleClient.HolderRoles getProjectRolesClient(String userId) { return new ProjectRoleClient.HolderRoles(rest, userId); }

    public OrganizationRoleClient.HolderRoles getOrganizationRolesClient(String userId) {
        return new OrganizationRoleClient.HolderRoles(rest, userId);
    }

    public FavoriteProjectsClient getFavoriteProjectsClient(String userId) { return new FavoriteProjectsClient(rest, userId); }

    public UserDetailsClient getUserDetailsClient(String userId) { return new UserDetailsClient(rest, userId); }

    public static class FavoriteProjectsClient extends HubResource<ProjectJSON> {
        FavoriteProjectsClient(Rest rest, String userId) { super(rest, "users/" + userId + "/favoriteProjects", ProjectJSON.class); }

        public void addFavoriteProject(ProjectJSON project, Partial<?> partial) { add(project); }

        public void addFavoriteProject(ProjectJSON project) { add(project); }

        public void removeFavoriteProject(String projectId) { remove(projectId); }
    }

    public static class UserDetailsClient extends HubResource<DetailsJSON> {
        UserDetailsClient(Rest rest, String userId) { super(rest, "users/" + userId + "/details", DetailsJSON.class); }

        public Page<DetailsJSON> getUserDetailPage(BaseFilter filter, Partial<?> partial) { return page(filter, new Page<>()); }
    }
}
