// Stand-in for the Hub client library's authentication modules client.
package jetbrains.jetpass.client.accounts;

import jetbrains.jetpass.client.BaseFilter;
import jetbrains.jetpass.client.resource.Rest;
import jetbrains.jetpass.rest.dto.AuthmoduleJSON;

public class AuthModuleClient extends HubResource<AuthmoduleJSON> {
    public AuthModuleClient(Rest rest) { super(rest, "authmodules", AuthmoduleJSON.class); }

    public Page.AuthModulePage getAuthModulePage(BaseFilter filter, Partial<?> partial) { return page(filter, new Page.AuthModulePage()); }

    public AuthmoduleJSON updateAuthModule(String id, AuthmoduleJSON module) { return update(id, module); }
}
