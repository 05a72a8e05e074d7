// Stand-in for the Hub client library's authentication modules DAO (the module only holds it).
package jetbrains.jetpass.dao.remote.api.authority;

public class RemoteAuthModuleDAO {
}
