// Stand-in for the Hub client library's project helpdesk settings DAO (the module only holds it).
package jetbrains.jetpass.dao.remote.api.security;

public class RemoteProjectHelpdeskSettingsDAO {
}
