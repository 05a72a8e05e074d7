// Stand-in for Hub's client library: Hub's backup settings (read-only database mode).
package jetbrains.jetpass.api.settings;

public interface BackupSettings extends Settings {
    Boolean isDatabaseReadonly();
}
