/*
 * Reacts to a change of the notifications config's base URL in two separate ways. When Hub
 * integration is enabled and the application state has reached HUB_INTEGRATION_STARTED, it
 * refreshes the YouTrack and Hub services and makes sure a redirect URI exists for the base URL.
 * When the bundle client's flag allows notification, it posts the new base URL to the bundle and
 * logs the result, swallowing any exception.
 */
package jetbrains.youtrack.ring.listeners.db

import jetbrains.youtrack.api.application.ApplicationState
import jetbrains.youtrack.config.applicationStateHolder
import jetbrains.youtrack.config.ringConfig
import jetbrains.youtrack.core.persistent.SelfRegisteredXdListener
import jetbrains.youtrack.core.persistent.XdNotificationsConfig
import jetbrains.youtrack.ring.listeners.bundleRestClient
import jetbrains.youtrack.ring.rest.redirectUriRegistry
import jetbrains.youtrack.ring.sync.service.HubService
import jetbrains.youtrack.ring.sync.service.YouTrackService
import jetbrains.youtrack.spring.runtime.ServiceLocator
import jetbrains.charisma.persistent.xdNotificationsConfig
import kotlinx.dnq.util.hasChanges
import mu.KLogging
import org.apache.commons.io.IOUtils
import org.apache.http.util.EntityUtils
import org.springframework.stereotype.Component

@Component
class BaseUrlEntityListener : SelfRegisteredXdListener<XdNotificationsConfig>() {

    override fun updatedSync(old: XdNotificationsConfig, current: XdNotificationsConfig) {

        // ApplicationState is compared by order, so every state from HUB_INTEGRATION_STARTED
        // onward passes this check.
        if (old.hasChanges(XdNotificationsConfig::baseUrl) &&
                ringConfig.isEnabled && applicationStateHolder.get() >= ApplicationState.HUB_INTEGRATION_STARTED) {

            ServiceLocator.getBean<YouTrackService>().update()
            ServiceLocator.getBean<HubService>().update()

            // Reads baseUrl from the shared xdNotificationsConfig rather than from current; a null
            // URL skips redirect registration.
            xdNotificationsConfig.baseUrl?.let { redirectUriRegistry.ensureRedirectUriExists(it) }
        }

        // This check is independent of the Hub branch above, so a single base URL change can
        // trigger both.
        if (old.hasChanges(XdNotificationsConfig::baseUrl) && bundleRestClient.shouldNotifyBundle) {
            notifyBundlePlatformAboutBaseUrlChange(current.baseUrl!!)
        }
    }

    private fun notifyBundlePlatformAboutBaseUrlChange(newBaseUrl: String) {
        try {
            val response = bundleRestClient.post("bundle.base-url", newBaseUrl, true)
            if (response.statusLine.statusCode == 200) {
                EntityUtils.consume(response.entity)
                logger.info("New Base url [$newBaseUrl] propagated to bundle")
            } else {
                logger.info("Failed to post base url [$newBaseUrl] to bundle: ${IOUtils.readLines(response.entity.content)}")
            }
        } catch (e: Exception) {
            // Failures are only logged, so the config update still goes ahead.
            logger.warn("Can't propagate base url change to bundle", e)
        }
    }

    companion object : KLogging()
}
