/*
 * Registers the base URLs that requests arrive on as redirect URIs of this application's service
 * in Hub. A request becomes scheme, host, optional port and context path; URLs not in the cached
 * set are merged with the service's stored base URLs and written back through the service DAO. The
 * volatile cache is replaced as a whole, either by updateRedirectUris or after each update.
 */
package jetbrains.youtrack.ring.sync

import java.util.concurrent.ConcurrentSkipListSet
import javax.servlet.http.HttpServletRequest
import jetbrains.jetpass.api.Service
import jetbrains.jetpass.rest.dto.ServiceJSON
import jetbrains.youtrack.core.annotations.LocalScoped
import jetbrains.youtrack.ring.persistence.ringSettings
import jetbrains.youtrack.ring.client.ringApi
import mu.KLogging
import org.springframework.stereotype.Component

@Component
@LocalScoped
class RedirectUriRegistry {
    @Volatile
    private var baseUrls: Set<String> = emptySet()

    fun ensureRedirectUriExists(req: HttpServletRequest) {
        val baseUrl = extractBaseUrlFromRequest(req)
        ensureRedirectUriExists(baseUrl)
    }

    internal fun extractBaseUrlFromRequest(req: HttpServletRequest): String {
        val builder = StringBuilder(req.scheme)
        builder.append("://").append(req.serverName)
        if (shouldAppendPortToRedirectUri(req)) {
            builder.append(":").append(req.serverPort)
        }
        if (req.contextPath.isNotEmpty()) {
            builder.append(req.contextPath)
        }

        return builder.toString()
    }

    fun ensureRedirectUriExists(vararg uris: String) {
        try {
            // Known URLs are filtered out, but the update still runs when none remain and rewrites
            // the service with its stored URLs.
            val urisToAdd = uris.filter { it !in baseUrls }
            updateServiceRedirectUris(*urisToAdd.toTypedArray())
        } catch (e: Exception) {
            logger.warn("Failed to register redirect uri in Hub: " + e.message)
            // logging stack trace separately in debug level
            logger.debug("Failed to register redirect uri in Hub", e)
        }
    }

    fun updateRedirectUris(uris: Set<String>) {
        baseUrls = ConcurrentSkipListSet(uris)
    }

    /**
     * Synchronized so that two concurrent merges cannot each read the stored URLs and overwrite
     * the other's addition.
     */
    @Synchronized
    fun updateServiceRedirectUris(vararg newBaseUrls: String) {
        val service: Service? = ringApi.serviceDAO[ringSettings.serviceId]
        val set: MutableSet<String> = mutableSetOf(*newBaseUrls).apply {
            addAll(service?.baseUrls ?: emptySet())
        }

        baseUrls = set
        val updatedService = ServiceJSON().apply { baseUrls = this@RedirectUriRegistry.baseUrls }
        // With no service id the cache is still replaced, but nothing is sent.
        ringSettings.serviceId?.let {
            ringApi.serviceDAO.update(it, updatedService)
        }
    }

    /**
     * Returns false for http on port 80 or https on 443, and true for, say, http on 8080.
     */
    private fun shouldAppendPortToRedirectUri(req: HttpServletRequest): Boolean {
        return !(req.scheme.equals("http", ignoreCase = true) && req.serverPort == 80 ||
                req.scheme.equals("https", ignoreCase = true) && req.serverPort == 443)
    }

    companion object : KLogging()
}
