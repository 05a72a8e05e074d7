// Stand-in for Hub's client library: DTO of Hub's backup settings.
package jetbrains.jetpass.rest.dto;

import jetbrains.jetpass.api.settings.BackupSettings;

public class BackupSettingsJSON extends SettingsJSON implements BackupSettings {
    private Boolean databaseReadonly;

    public Boolean isDatabaseReadonly() { return is(databaseReadonly); }
    public void setDatabaseReadonly(Boolean readonly) { this.databaseReadonly = readonly; }
}
