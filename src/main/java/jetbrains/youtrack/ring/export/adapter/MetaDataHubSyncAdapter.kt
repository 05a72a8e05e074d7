/*
 * Synchronizes application-wide metadata with Hub by linking it to Hub's built-in authorization
 * module and pushing the locale and logo into Hub's public settings. add finds the module, stores
 * its id on the entity, then runs the same settings update that update uses, while remove is not
 * supported. Locale and logo errors from Hub go to the persistent log and are not thrown, but a
 * missing public setting is thrown.
 */
package jetbrains.youtrack.ring.export.adapter

import javax.ws.rs.WebApplicationException

import jetbrains.charisma.main.config.ConfigurationUtil
import jetbrains.jetpass.auth.module.rest.client.json.CoreauthmoduleJSON
import jetbrains.jetpass.client.Filter
import jetbrains.jetpass.rest.dto.LocaleJSON
import jetbrains.jetpass.rest.dto.PublicSettingsJSON
import jetbrains.youtrack.api.application.applicationStartupStateHolder
import jetbrains.youtrack.api.ring.HubExportResult
import jetbrains.youtrack.config.ringConfig
import jetbrains.youtrack.persistent.XdApplicationMetaData
import jetbrains.youtrack.ring.client.hubClient
import jetbrains.youtrack.ring.export.FailureExportResult
import jetbrains.youtrack.ring.export.SuccessExportResult
import jetbrains.youtrack.ring.persistence.persistentLog
import jetbrains.youtrack.ring.setHubUuid

import jetbrains.jetpass.core.image.DataURI

import mu.KLogging

class MetaDataHubSyncAdapter : XdEntityHubSyncAdapter<XdApplicationMetaData>() {
    override fun add(youtrackEntity: XdApplicationMetaData): HubExportResult {
        // The query selects built-in modules; if Hub returns several, only the first is used.
        val builtInModulesFilter = Filter().query("type: {Build-in Authorization}")
        val coreAuthModules = hubClient.accountsClientWithLongTimeouts.getAuthModuleClient().getAuthModulePage(builtInModulesFilter, null).getAuthmodules()
        return if (coreAuthModules.isEmpty()) {
            FailureExportResult("Can't locate built-in authorization module in Hub", IllegalStateException())
        } else {
            val authModule = coreAuthModules.first()
            // The entity is linked to the auth module's id rather than to a Hub object of its own.
            val id = authModule.id!!
            youtrackEntity.setHubUuid(id)

            // This runs after setHubUuid, and its IllegalStateException for an empty settings page
            // is not caught here, so the link stays stored while add ends without a result.
            updateLocaleAndLogoSettings(youtrackEntity)
            // Registration is turned off only when both conditions hold, so the first run of a
            // non-hosted instance leaves the module unchanged.
            if (applicationStartupStateHolder.isApplicationFirstRun && ConfigurationUtil.isYoutrackHosted) {
                // it is done only once during application first run
                disallowUserRegistration(id)
            }
            SuccessExportResult(id, "Application metadata synchronized with Hub")
        }
    }

    override fun update(youtrackEntity: XdApplicationMetaData) {
        updateLocaleAndLogoSettings(youtrackEntity)
    }

    private fun updateLocaleAndLogoSettings(config: XdApplicationMetaData) {
        val settingsFilter = Filter().query("type: public")
        val settings = hubClient.accountsClientWithLongTimeouts.getSettingsClient().getSettingPage(settingsFilter, null).getItems()
        if (settings.isEmpty()) {
            // Thrown before any update, so neither the locale nor the logo is sent when Hub has no
            // public settings.
            throw IllegalStateException("Hub returned no Settings for type 'public', skipping locale and logo sync")
        }
        // Only the first public setting is updated, and its id is reused for both the locale
        // request and the logo request.
        val setting = settings[0]
        val settingId = setting.id!!
        // hub locale is updated only if embedded hub is available
        if (ringConfig.hasEmbeddedHub) {
            try {
                val newLocale = XdApplicationMetaData.locale
                val settingsJSON = PublicSettingsJSON()
                val localeJson = LocaleJSON()
                settingsJSON.id = settingId
                // For a locale with tag en-US, name becomes en_US, region US and language en.
                localeJson.name = newLocale.toLanguageTag().replace("-", "_")
                localeJson.region = newLocale.country
                localeJson.language = newLocale.language
                settingsJSON.locale = localeJson
                hubClient.accountsClientWithLongTimeouts.getSettingsClient().updateSetting(settingId, settingsJSON)
            } catch (e: WebApplicationException) {
                val response = e.response.readEntity(String::class.java)
                MetaDataHubSyncAdapter.logger.warn(response, e)
                persistentLog.warn("Got error while exporting locale data into Hub: ${e.message} $response")
            } catch (e: Exception) {
                // Catches any other failure so that a locale problem does not stop the logo update
                // below.
                persistentLog.warn("Hub is not able to switch locale to " + XdApplicationMetaData.locale, e)
            }

        }

        try {
            val logo = config.logo
            val publicSettingsJSON = PublicSettingsJSON()
            publicSettingsJSON.id = settingId
            if (logo == null) {
                // An empty string is sent rather than leaving the field unset.
                publicSettingsJSON.companyLogo = ""
            } else {
                // The logo content is read inside withContent and turned into a data URI string,
                // with image/png used when no MIME type is stored.
                val logoSrc = logo.withContent { stream ->
                    val dataUri = DataURI(logo.mimeType ?: "image/png", stream)
                    dataUri.dataURI
                }
                publicSettingsJSON.companyLogo = logoSrc
            }
            // The motto is sent as hidden on every logo sync, whether or not a logo is set.
            publicSettingsJSON.hubMottoHidden = true
            hubClient.accountsClientWithLongTimeouts.getSettingsClient().updateSetting(settingId, publicSettingsJSON)
        } catch (e: WebApplicationException) {
            val response = e.response.readEntity(String::class.java)
            MetaDataHubSyncAdapter.logger.warn(response, e)
            persistentLog.warn("Got error while exporting custom logo into Hub: ${e.message}")
        } catch (e: Exception) {
            persistentLog.warn("Failed to update custom logo in Hub", e)
        }

    }

    private fun disallowUserRegistration(moduleId: String) {
        val update = CoreauthmoduleJSON()
        update.registrationEnabled = false
        hubClient.accountsClientWithLongTimeouts.getAuthModuleClient().updateAuthModule(moduleId, update)
    }

    override fun remove(youtrackEntity: XdApplicationMetaData) { // unsupported operation
        throw UnsupportedOperationException("Application metadata cannot be removed")
    }

    companion object : KLogging()
}
