// Stand-in for the Hub client library's services client (services, their default roles, permissions, resources, viewers).
package jetbrains.jetpass.client.accounts;

import jetbrains.jetpass.client.BaseFilter;
import jetbrains.jetpass.client.resource.Rest;
import jetbrains.jetpass.rest.dto.PermissionJSON;
import jetbrains.jetpass.rest.dto.ResourceJSON;
import jetbrains.jetpass.rest.dto.RoleJSON;
import jetbrains.jetpass.rest.dto.ServiceJSON;
import jetbrains.jetpass.rest.dto.UserGroupJSON;

public class ServiceClient extends HubResource<ServiceJSON> {
    public ServiceClient(Rest rest) { super(rest, "services", ServiceJSON.class); }

    public Page.ServicePage getServicePage(BaseFilter filter, Partial<?> partial) { return page(filter, new Page.ServicePage()); }

    public ServiceJSON getService(String id, Partial<?> partial) { return find(id); }

    public ServiceJSON createService(ServiceJSON service, Partial<?> partial) { return create(service); }

    public ServiceJSON updateService(String id, ServiceJSON service) { return update(id, service); }

    public DefaultRoleClient getDefaultRolesClient(String serviceId) { return new DefaultRoleClient(rest, serviceId); }

    public PermissionClient getPermissionsClient(String serviceId) { return new PermissionClient(rest, serviceId); }

    public ResourceClient getResourcesClient(String serviceId) { return new ResourceClient(rest, serviceId); }

    public ViewersClient getViewersClient(String serviceId) { return new ViewersClient(rest, serviceId); }

    public static class DefaultRoleClient extends HubResource<RoleJSON> {
        DefaultRoleClient(Rest rest, String serviceId) { super(rest, "services/" + serviceId + "/defaultRoles", RoleJSON.class); }

        public Page.DefaultRolePage getDefaultRolePage(BaseFilter filter, Partial<?> partial) { return page(filter, new Page.DefaultRolePage()); }

        public void addDefaultRole(RoleJSON role, Partial<?> partial) { add(role); }
    }

    // Permissions created for the service
    public static class PermissionClient extends HubResource<PermissionJSON> {
        private final String serviceId;

        PermissionClient(Rest rest, String serviceId) {
            super(rest, "permissions", PermissionJSON.class);
            this.serviceId = serviceId;
        }

        public PermissionJSON addPermission(PermissionJSON permission, Partial<?> partial) { return create(permission, "service", serviceId); }
    }

    // The resources of the service
    public static class ResourceClient extends HubResource<ResourceJSON> {
        private final String serviceId;

        ResourceClient(Rest rest, String serviceId) {
            super(rest, "resources", ResourceJSON.class);
            this.serviceId = serviceId;
        }

        public Page.ResourcePage getResourcePage(BaseFilter filter, Partial<?> partial) {
            return page(filter, "service: " + serviceId, new Page.ResourcePage());
        }

        public ResourceJSON getResource(String id, Partial<?> partial) { return find(id); }
    }

    public static class ViewersClient extends HubResource<UserGroupJSON> {
        ViewersClient(Rest rest, String serviceId) { super(rest, "services/" + serviceId + "/viewers", UserGroupJSON.class); }

        public void addViewer(UserGroupJSON group, Partial<?> partial) { add(group); }
    }
}
