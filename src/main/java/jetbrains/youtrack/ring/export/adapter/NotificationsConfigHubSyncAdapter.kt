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
        replicateIntoHub(youtrackEntity)
    }

    private fun replicateIntoHub(config: XdNotificationsConfig): HubExportResult {
        return try {
            val smtpSettings = settingsClient.getSettingPage(null, null).getItems()
            for (s in smtpSettings) {
                if (s is SMTPSettings) {
                    settingsClient.updateSetting(s.id!!, toSmtpSettings(config))
                }
            }
            SuccessExportResult(smtpSettings[0].id!!, "Notification config synced with Hub")
        } catch (e: Exception) {
            FailureExportResult("Failed to sync notification config with Hub", e)
        }

    }

    private fun toSmtpSettings(xdConfig: XdNotificationsConfig): SmtpSettingsJSON {
        val config = emailConfigurator.config
        val threadSettings = SmtpSettingsJSON()
        threadSettings.enabled = xdConfig.enableSmtp
        threadSettings.useDefault = xdConfig.defaultSmtp
        if (xdConfig.enableSmtp) {
            threadSettings.host = config.smtpHost
            threadSettings.port = config.smtpPort
            threadSettings.protocol = when(xdConfig.mailProtocol) {
                XdMailSendProtocol.SMTP -> "SMTP"
                XdMailSendProtocol.SMTPS -> "SMTP+SSL"
                XdMailSendProtocol.SMTP_TLS -> "SMTP+TLS"
                else -> ""
            }
            threadSettings.smtpAnonymous = config.smtpAnonymous
            threadSettings.from = config.smtpFrom
            threadSettings.login = config.smtpLogin
            threadSettings.password = config.smtpPassword
            val keyStore = KeyStoreJSON()
            keyStore.id = config.getSslKey()?.getHubUuid()
            threadSettings.keyStore = keyStore
            threadSettings.envelopeFrom = if (config.smtpEnvelopeFrom != null && xdConfig.defaultSmtp) config.smtpEnvelopeFrom else config.smtpFrom
        }
        return threadSettings
    }

    private val settingsClient get() = hubClient.accountsClientWithLongTimeouts.getSettingsClient()
}
