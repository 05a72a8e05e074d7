// Stand-in for the Hub client library's settings DAO: settings documents by id, each read as its own settings type.
package jetbrains.jetpass.dao.remote.api.settings;

import jetbrains.jetpass.api.settings.BackupSettings;
import jetbrains.jetpass.api.settings.PublicSettings;
import jetbrains.jetpass.api.settings.Settings;
import jetbrains.jetpass.client.accounts.BaseAccountsClient;
import jetbrains.jetpass.dao.remote.api.RemoteDAO;
import jetbrains.jetpass.rest.dto.BackupSettingsJSON;
import jetbrains.jetpass.rest.dto.SettingsJSON;

public class RemoteSettingsDAO extends RemoteDAO<Settings> {
    public static final String PUBLIC = "public-settings";
    public static final String BACKUP = "backup-settings";

    public RemoteSettingsDAO(BaseAccountsClient client) { super(client, "settings", "settings", SettingsJSON.class); }

    public PublicSettings getPublicSettings() { return (PublicSettings) get(PUBLIC); }

    // A Hub that never stored backup settings has the defaults: not read-only
    public BackupSettings getBackupSettings() {
        Settings settings = get(BACKUP);
        if (settings != null) return (BackupSettings) settings;
        BackupSettingsJSON defaults = new BackupSettingsJSON();
        defaults.setId(BACKUP);
        return defaults;
    }
}
