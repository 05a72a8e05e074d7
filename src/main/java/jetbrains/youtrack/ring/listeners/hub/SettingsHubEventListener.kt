/*
 * Applies Hub settings changes to local configuration when settings are added or updated. Each
 * event carries only an id and a list of changed fields, so the current settings object is fetched
 * from the Hub API and handled by its subtype. License data is copied only when the Hub is
 * external. SMTP, locale and captcha data are copied only when the Hub is embedded.
 */
package jetbrains.youtrack.ring.listeners.hub

import jetbrains.charisma.persistent.xdApplicationMetaData
import jetbrains.jetpass.api.event.Event
import jetbrains.jetpass.api.settings.InternalSettings
import jetbrains.jetpass.api.settings.LicenseSettings
import jetbrains.jetpass.api.settings.PublicSettings
import jetbrains.jetpass.api.settings.SMTPSettings
import jetbrains.jetpass.api.settings.Settings
import jetbrains.youtrack.api.l10n.localizationService
import jetbrains.youtrack.config.ringConfig
import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.core.persistent.XdMailSendProtocol
import jetbrains.youtrack.core.persistent.XdNotificationsConfig
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.ring.client.ringApi
import jetbrains.youtrack.ring.persistence.XdReCaptchaConfig
import jetbrains.youtrack.ring.persistence.ringSettings

import mu.KLogging

class SettingsHubEventListener : FilteringHubEventListener<Settings>(false) {

  companion object: KLogging()

  override fun handleAdded(event: Event) {
    updateSettings(event)
  }

  override fun handleUpdated(event: Event) {
    updateSettings(event)
  }

  /**
   * The settings are re-read by `event.targetId` rather than taken from the event, so the values
   * applied are those the Hub holds now.
   */
  private fun updateSettings(event: Event) =
    ringApi.settingsDAO[event.targetId].let { settings: Settings ->
      when (settings) {
        is LicenseSettings -> {
          // Only license settings whose service id equals this instance's `serviceId` apply. A
          // null service never matches a non-null id.
          if (ringSettings.serviceId == settings.service?.id && !ringConfig.hasEmbeddedHub) {
            // An event that changes only `licenseName` leaves both stored values untouched.
            val shouldChangeLicense: Boolean = event.changes.any { e -> e.fieldName == "licenseKey" }
            if (shouldChangeLicense) {
              xdApplicationMetaData.username = settings.licenseName
              xdApplicationMetaData.license = settings.licenseKey
            }
          }
        }
        is SMTPSettings -> {
          // A rejected config is skipped silently and the previous SMTP values remain.
          if (ringConfig.hasEmbeddedHub && isValid(settings)) {
            with(XdNotificationsConfig.get()) {
              enableSmtp = settings.isEnabled
              smtpHost = settings.host
              smtpPort = settings.port
              smtpFrom = settings.from
              smtpLogin = settings.login
              smtpPassword = settings.password
              mailProtocol = XdMailSendProtocol.fromString(settings.protocol)
              smtpAnonymous = settings.isSmtpAnonymous
            }
          }
        }
        is PublicSettings -> if (ringConfig.hasEmbeddedHub) {
          // Matching uses the language alone, so every available locale with that language is
          // passed to `changeLocale`. A null locale throws here.
          localizer.getAllLocales().filter { it.locale.language == settings.locale!!.language }
            .forEach { localizationService.changeLocale(it.locale) }
        }
        is InternalSettings -> {
          if (ringConfig.hasEmbeddedHub)
            // Only the lookup runs inside `transactional`. The key update calls run after it, on
            // the returned entity.
            transactional { XdReCaptchaConfig.get() }.apply {
                logger.info("Internal settings in Hub changed, will check if captcha creds update is required")
                updatePublicKeyIfNeeded(settings.captchaPublicKey)
                updatePrivateKeyIfNeeded(settings.captchaPrivateKey)
            }
        }
        else -> logger.warn("Unknown settings type seceived from Hub [${event.targetType}], ignoring")
      }
    }

  /**
   * Disabled settings always pass. Enabled ones need a host, port and sender, but login and
   * password may be null.
   */
  private fun isValid(settings: SMTPSettings) =
    !settings.isEnabled || settings.host != null && settings.port != null && settings.from != null

}
