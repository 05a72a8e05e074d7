// Stand-in for the Hub client library's organizations client.
package jetbrains.jetpass.client.accounts;

import jetbrains.jetpass.client.BaseFilter;
import jetbrains.jetpass.client.resource.Rest;
import jetbrains.jetpass.rest.dto.OrganizationJSON;

public class OrganizationClient extends HubResource<OrganizationJSON> {
    public OrganizationClient(Rest rest) { super(rest, "organizations", OrganizationJSON.class); }

    public Page.OrganizationPage getOrganizationPage(BaseFilter filter, Partial<?> partial) { return page(filter, new Page.OrganizationPage()); }

    public OrganizationJSON getOrganization(String id, Partial<?> partial) { return find(id); }

    public OrganizationJSON createOrganization(OrganizationJSON organization) { return create(organization); }
}
