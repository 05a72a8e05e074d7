// Stand-in for the Hub client library's user dashboards DAO (the module only holds it).
package jetbrains.jetpass.dao.remote.api.dashboard;

public class RemoteUserDashboardDAO {
}
