// Stand-in for the Hub client library's services DAO; a service's permissions are those whose service it is.
package jetbrains.jetpass.dao.remote.api;

import jetbrains.jetpass.api.Service;
import jetbrains.jetpass.client.Filter;
import jetbrains.jetpass.client.accounts.BaseAccountsClient;
import jetbrains.jetpass.rest.dto.ServiceJSON;

public class RemoteServiceDAO extends RemoteDAO<Service> {
    public RemoteServiceDAO(BaseAccountsClient client) { super(client, "services", "service", ServiceJSON.class); }

    @Override
    public Service get(String id) {
        ServiceJSON service = (ServiceJSON) super.get(id);
        if (service != null && service.getPermissions() == null) {
            Filter ofService = new Filter().query("service: {" + id + "}");
            service.setPermissions(client.getPermissionClient().getPermissionPage(ofService, null).getItems());
        }
        return service;
    }
}
