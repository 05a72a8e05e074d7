/*
 * Describes how the application registers and updates itself as a hub service. Implementations
 * supply identity, credentials and the lifecycle calls, while default methods look up the hub
 * record by key, embed the bundled SVG icon as a data URI and compute a home URL. The companion
 * holds vendor, version and release-date values.
 */
package jetbrains.youtrack.ring.sync.service

import jetbrains.jetpass.api.Service
import jetbrains.jetpass.client.Filter
import jetbrains.jetpass.client.accounts.ServiceClient
import jetbrains.jetpass.core.image.DataURI
import jetbrains.youtrack.core.configuration.centralManager
import jetbrains.charisma.main.applicationReleaseDateManager
import jetbrains.charisma.persistent.xdNotificationsConfig
import jetbrains.youtrack.ring.client.hubClient

import mu.KLogging

import webr.framework.url.UrlUtil

interface RingService {

    val client: ServiceClient
        get() = hubClient.accountsClient.serviceClient

    val uuid: String
    val key: String
    val secret: String
    fun isRegistered(): Boolean
    fun register()
    fun update()

    /**
     * Returns null when the icon cannot be read or encoded, logging a warning instead of throwing.
     */
    fun getYouTrackIconDataUri(): String? {
        try {
            val resource = javaClass.classLoader.getResourceAsStream("jetbrains/youtrack/application/youtrack.svg")
            return DataURI("image/svg+xml", resource).dataURI
        } catch (e: Exception) {
            logger.warn("Can't fetch an icon for YouTrack Ring service", e)
        }

        return null
    }

    fun fetchServiceByKey(): Service? {
        val filter = Filter()
        // Searches by key and takes the first match, so this returns null when no service has this
        // key.
        filter.query("key: $key")
        return client.getServicePage(filter, null).services.firstOrNull()
    }

    fun getYouTrackHomeUrl(): String {
        // Uses the notifications base URL first, then the global base URL, and falls back to
        // loopback if either throws.
        val homeUrl: String? = try {
            xdNotificationsConfig.baseUrl ?: UrlUtil.getGlobalBaseUrl()
        } catch (e: Exception) {
            logger.warn("Unable to compute home URL for YouTrack service, falling back to 127.0.0.1", e)
            null
        }

        return normalizeUrl(homeUrl ?: "http://127.0.0.1")
    }

    private fun normalizeUrl(url: String) = if (!url.startsWith("http")) "http://$url" else url

    companion object : KLogging() {
        const val VENDOR = "JetBrains"
        /**
         * Joins version and build with a dot.
         */
        val VERSION = centralManager.applicationVersion + "." + centralManager.applicationBuild
        val RELEASE_DATE = applicationReleaseDateManager.releaseDateAsCalendar
    }
}
