// Stand-in for the Hub client library's user details DAO (the module only holds it).
package jetbrains.jetpass.dao.remote.api.authority;

public class RemoteUserDetailsDAO {
}
