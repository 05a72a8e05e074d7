// Stand-in for the Hub client library's roles client.
package jetbrains.jetpass.client.accounts;

import jetbrains.jetpass.client.BaseFilter;
import jetbrains.jetpass.client.resource.Rest;
import jetbrains.jetpass.rest.dto.RoleJSON;

public class RoleClient extends HubResource<RoleJSON> {
    public RoleClient(Rest rest) { super(rest, "roles", RoleJSON.class); }

    public Page.RolePage getRolePage(BaseFilter filter, Partial<?> partial) { return page(filter, new Page.RolePage()); }

    public RoleJSON getRole(String id, Partial<?> partial) { return find(id); }

    public RoleJSON createRole(RoleJSON role, Partial<?> partial) { return create(role); }

    public RoleJSON updateRole(String id, RoleJSON role) { return update(id, role); }

    public void deleteRole(String id, String successorId) { remove(id); }
}
