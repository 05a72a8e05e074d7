/*
 * Reports and sets whether Hub's database is read-only, using the flag stored in the backup
 * settings. Reads go through ringApi inside a transaction, writes go through the Hub settings
 * client, and assertIsNotReadOnly turns a read-only state into an exception.
 */
package jetbrains.youtrack.ring.maintenance

import jetbrains.exodus.env.ReadonlyTransactionException
import jetbrains.jetpass.api.settings.BackupSettings
import jetbrains.jetpass.client.accounts.SettingClient
import jetbrains.jetpass.rest.dto.BackupSettingsJSON
import jetbrains.youtrack.config.ringConfig
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.ring.client.hubApiStatus
import jetbrains.youtrack.ring.client.hubClient
import jetbrains.youtrack.ring.client.ringApi
import jetbrains.youtrack.ring.client.RemoteApiStatus

import mu.KLogging

import org.springframework.stereotype.Component

@Component
open class HubReadOnlyManager {
    companion object : KLogging()

    private val client: SettingClient
        get() = hubClient.accountsClient.settingsClient

    /**
     * Returns false without asking Hub when Ring is disabled or the Hub API is not up; a failed
     * fetch is logged and also counts as writable.
     */
    open fun isReadOnly(): Boolean = transactional {
        if (ringConfig.isEnabled && hubApiStatus.get() == RemoteApiStatus.UP_AND_RUNNING) {
            try {
                settings.isDatabaseReadonly
            } catch (e: Exception) {
                logger.warn("Failed to fetch readonly status from Hub", e)
                return@transactional false
            }
        } else {
            false
        }
    }

    fun setReadOnly(readOnly: Boolean) {
        // Only an embedded Hub may be switched; an external one gets IllegalStateException.
        if (!ringConfig.hasEmbeddedHub) {
            throw IllegalStateException("Cannot enforce readonly mode for an external Hub instance")
        }

        val settings = settings
        // The update carries only the read-only flag, sent under the current backup settings' id.
        val settingsJSON = BackupSettingsJSON().apply { isDatabaseReadonly = readOnly }
        client.updateSetting(settings.id, settingsJSON)
    }

    fun assertIsNotReadOnly() {
        if (isReadOnly()) {
            throw ReadonlyTransactionException("Hub is in readonly state")
        }
    }

    /**
     * The getter has no backing field, so each access reads the settings through ringApi again.
     */
    private val settings: BackupSettings
        get() = ringApi.settingsDAO.backupSettings
}
