// Stand-in for the Hub client library's result pages: {total, items}, each kind naming its items as Hub does.
package jetbrains.jetpass.client.accounts;

import java.util.List;
import jetbrains.jetpass.rest.dto.*;

public class Page<T> {
    protected List<T> items = List.of();
    private Integer total;

    public List<T> getItems() { return items; }

    public Integer getTotal() { return total; }

    void fill(List<T> items, Integer total) {
        this.items = items;
        this.total = total;
    }

    public static class UserPage extends Page<UserJSON> { public List<UserJSON> getUsers() { return items; } }

    public static class UserGroupPage extends Page<UserGroupJSON> { public List<UserGroupJSON> getUsergroups() { return items; } }

    public static class ProjectTeamPage extends Page<ProjectTeamJSON> { public List<ProjectTeamJSON> getProjectteams() { return items; } }

    public static class ProjectPage extends Page<ProjectJSON> { public List<ProjectJSON> getProjects() { return items; } }

    public static class ResourcePage extends Page<ResourceJSON> { public List<ResourceJSON> getResources() { return items; } }

    public static class RolePage extends Page<RoleJSON> { public List<RoleJSON> getRoles() { return items; } }

    public static class DefaultRolePage extends Page<RoleJSON> { public List<RoleJSON> getDefaultroles() { return items; } }

    public static class ProjectRolePage extends Page<ProjectRoleJSON> { public List<ProjectRoleJSON> getProjectroles() { return items; } }

    public static class OrganizationRolePage extends Page<OrganizationRoleJSON> {
        public List<OrganizationRoleJSON> getOrganizationRoles() { return items; }
    }

    public static class OrganizationPage extends Page<OrganizationJSON> { public List<OrganizationJSON> getOrganizations() { return items; } }

    public static class ServicePage extends Page<ServiceJSON> { public List<ServiceJSON> getServices() { return items; } }

    public static class KeyStorePage extends Page<KeyStoreJSON> { public List<KeyStoreJSON> getKeystores() { return items; } }

    public static class CertificatePage extends Page<CertificateJSON> { public List<CertificateJSON> getCertificates() { return items; } }

    public static class AuthModulePage extends Page<AuthmoduleJSON> { public List<AuthmoduleJSON> getAuthmodules() { return items; } }
}
