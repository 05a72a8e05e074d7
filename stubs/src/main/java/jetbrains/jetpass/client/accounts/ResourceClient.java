// Stand-in for the Hub client library's resources client.
package jetbrains.jetpass.client.accounts;

import jetbrains.jetpass.client.BaseFilter;
import jetbrains.jetpass.client.resource.Rest;
import jetbrains.jetpass.rest.dto.ResourceJSON;

public class ResourceClient extends HubResource<ResourceJSON> {
    public ResourceClient(Rest rest) { super(rest, "resources", ResourceJSON.class); }

    public Page.ResourcePage getResourcePage(BaseFilter filter, Partial<?> partial) { return page(filter, new Page.ResourcePage()); }

    public ResourceJSON getResource(String id, Partial<?> partial) { return find(id); }

    public ResourceJSON getResourceByName(String name, Partial<?> partial) { return first("name: {" + name + "}"); }

    public ResourceJSON createResource(ResourceJSON resource, Partial<?> partial) { return create(resource); }

    public void deleteResource(String id) { remove(id); }
}
