// Stand-in for the Hub client library's permissions client.
package jetbrains.jetpass.client.accounts;

import jetbrains.jetpass.client.BaseFilter;
import jetbrains.jetpass.client.resource.Rest;
import jetbrains.jetpass.rest.dto.PermissionJSON;

public class PermissionClient extends HubResource<PermissionJSON> {
    public PermissionClient(Rest rest) { super(rest, "permissions", PermissionJSON.class); }

    public Page<PermissionJSON> getPermissionPage(BaseFilter filter, Partial<?> partial) { return page(filter, new Page<>()); }

    public PermissionJSON updatePermission(String id, PermissionJSON permission) { return update(id, permission); }
}
