// Stand-in for the Hub client library's dashboards client.
package jetbrains.jetpass.client.accounts;

import jetbrains.jetpass.client.BaseFilter;
import jetbrains.jetpass.client.resource.Rest;
import jetbrains.jetpass.rest.dto.DashboardJSON;

public class DashboardClient extends HubResource<DashboardJSON> {
    public DashboardClient(Rest rest) { super(rest, "dashboards", DashboardJSON.class); }

    public Page<DashboardJSON> getDashboardPage(BaseFilter filter, Partial<?> partial) { return page(filter, new Page<>()); }

    public DashboardJSON updateDashboard(String id, DashboardJSON dashboard) { return update(id, dashboard); }
}
