// Stand-in for the Hub client library's metrics DAO (the module only holds it).
package jetbrains.jetpass.dao.remote.api.metrics;

public class RemoteMetricsDAO {
}
