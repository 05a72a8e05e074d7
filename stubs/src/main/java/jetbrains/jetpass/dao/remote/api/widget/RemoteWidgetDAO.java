// Stand-in for the Hub client library's widgets DAO (the module only holds it).
package jetbrains.jetpass.dao.remote.api.widget;

public class RemoteWidgetDAO {
}
