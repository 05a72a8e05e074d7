// Stand-in for the host's e-mail configurator: the effective SMTP settings taken from the notifications config.
package jetbrains.charisma.main.config

import jetbrains.youtrack.core.persistent.XdMailSendProtocol
import jetbrains.youtrack.core.persistent.XdNotificationsConfig
import jetbrains.youtrack.core.ssl.XdStorageEntry
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull

val emailConfigurator = EmailConfigurator()

class EmailConfigurator {
    val config: EmailConfig
        get() = XdNotificationsConfig.get().let {
            EmailConfig(
                smtpHost = it.smtpHost,
                smtpPort = it.smtpPort ?: if (it.mailProtocol == XdMailSendProtocol.SMTPS) 465 else 25,
                smtpAnonymous = it.smtpAnonymous,
                smtpFrom = it.smtpFrom,
                smtpLogin = it.smtpLogin,
                smtpPassword = it.smtpPassword,
                smtpEnvelopeFrom = ConfigurationParameter.getParameter("jetbrains.youtrack.smtp.envelopeFrom")
            )
        }
}

class EmailConfig(
    val smtpHost: String?, val smtpPort: Int, val smtpAnonymous: Boolean, val smtpFrom: String?,
    val smtpLogin: String?, val smtpPassword: String?, val smtpEnvelopeFrom: String?
) {
    fun getSslKey(): XdStorageEntry? = ConfigurationParameter.getParameter("jetbrains.youtrack.smtp.sslKey")
        ?.let { key -> XdStorageEntry.all().filter { it.name eq key }.firstOrNull() }
}
