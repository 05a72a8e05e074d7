/*
 * Copies the email notification settings into each SMTP settings object Hub returns. add and
 * update share replicateIntoHub, which reads the settings page, overwrites every SMTPSettings with
 * a DTO that toSmtpSettings builds from the entity flags and the global email configuration, and
 * turns any exception into a failure result.
 */
package jetbrains.youtrack.ring.export.adapter

import jetbrains.charisma.main.config.emailConfigurator
import jetbrains.jetpass.api.settings.SMTPSettings
import jetbrains.jetpass.rest.dto.KeyStoreJSON
import jetbrains.jetpass.rest.dto.SmtpSettingsJSON
import jetbrains.youtrack.api.ring.HubExportResult
import jetbrains.youtrack.core.persistent.XdMailSendProtocol
import jetbrains.youtrack.core.persistent.XdNotificationsConfig
import jetbrains.youtrack.ring.client.hubClient
import jetbrains.youtrack.ring.export.FailureExportResult
import jetbrains.youtrack.ring.export.SuccessExportResult
import jetbrains.youtrack.ring.getHubUuid

class NotificationsConfigHubSyncAdapter : XdEntityHubSyncAdapter<XdNotificationsConfig>() {
    override fun add(youtrackEntity: XdNotificationsConfig): HubExportResult {
        return replicateIntoHub(youtrackEntity)
    }

    override fun update(youtrackEntity: XdNotificationsConfig) {
        // The result is dropped, so update does not report a failed sync.
        replicateIntoHub(youtrackEntity)
    }

    private fun replicateIntoHub(config: XdNotificationsConfig): HubExportResult {
        return try {
            // No filter is passed, so the loop picks out SMTP settings by a type check.
            val smtpSettings = settingsClient.getSettingPage(null, null).getItems()
            for (s in smtpSettings) {
                if (s is SMTPSettings) {
                    settingsClient.updateSetting(s.id!!, toSmtpSettings(config))
                }
            }
            // On an empty page this index throws, and the catch below turns that into a failure
            // result.
            SuccessExportResult(smtpSettings[0].id!!, "Notification config synced with Hub")
        } catch (e: Exception) {
            FailureExportResult("Failed to sync notification config with Hub", e)
        }

    }

    private fun toSmtpSettings(xdConfig: XdNotificationsConfig): SmtpSettingsJSON {
        val config = emailConfigurator.config
        val smtpSettingsJSON = SmtpSettingsJSON()
        smtpSettingsJSON.enabled = xdConfig.enableSmtp
        smtpSettingsJSON.useDefault = xdConfig.defaultSmtp
        // With SMTP disabled, only the two flags are sent and every connection field stays unset.
        if (xdConfig.enableSmtp) {
            smtpSettingsJSON.host = config.smtpHost
            smtpSettingsJSON.port = config.smtpPort
            // Mail protocols other than the three listed map to an empty string.
            smtpSettingsJSON.protocol = when(xdConfig.mailProtocol) {
                XdMailSendProtocol.SMTP -> "SMTP"
                XdMailSendProtocol.SMTPS -> "SMTP+SSL"
                XdMailSendProtocol.SMTP_TLS -> "SMTP+TLS"
                else -> ""
            }
            smtpSettingsJSON.smtpAnonymous = config.smtpAnonymous
            smtpSettingsJSON.from = config.smtpFrom
            smtpSettingsJSON.login = config.smtpLogin
            smtpSettingsJSON.password = config.smtpPassword
            val keyStore = KeyStoreJSON()
            // The key store is referenced only by its Hub uuid, which is null when no SSL key is
            // configured.
            keyStore.id = config.getSslKey()?.getHubUuid()
            smtpSettingsJSON.keyStore = keyStore
            // The envelope sender is used only when it is set and default SMTP is chosen;
            // otherwise the From address is used.
            smtpSettingsJSON.envelopeFrom = if (config.smtpEnvelopeFrom != null && xdConfig.defaultSmtp) config.smtpEnvelopeFrom else config.smtpFrom
        }
        return smtpSettingsJSON
    }

    /**
     * A getter, so the settings client is looked up again on each use.
     */
    private val settingsClient get() = hubClient.accountsClientWithLongTimeouts.getSettingsClient()
}
