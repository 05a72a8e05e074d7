/*
 * Stands for Hub's own service entry. YouTrack can check that the entry exists. When Hub is
 * embedded, YouTrack points the entry's home URL at its base URL plus /hub. Registering and
 * reading the secret throw UnsupportedOperationException, and the key is the uuid itself.
 */
package jetbrains.youtrack.ring.sync.service

import jetbrains.jetpass.rest.dto.ServiceJSON
import jetbrains.youtrack.config.ringConfig
import jetbrains.youtrack.core.annotations.LocalScoped
import jetbrains.youtrack.ring.impl.hubServiceUuid

import mu.KLogging

import org.springframework.stereotype.Component

// Hub's own service entry in Hub; with the embedded Hub its home follows YouTrack's base URL
@Component
@LocalScoped
class HubService : RingService {

    override val uuid: String
        get() = hubServiceUuid

    override val key: String
        get() = uuid

    override val secret: String
        get() = throw UnsupportedOperationException("The secret of the Hub service is not known to YouTrack")

    override fun isRegistered() = client.getService(uuid, null) != null

    override fun register() {
        throw UnsupportedOperationException("The Hub service is registered by Hub itself")
    }

    override fun update() {
        if (!ringConfig.hasEmbeddedHub) {
            return
        }
        try {
            val service = ServiceJSON().also {
                // The trailing slash is dropped first, so a base URL ending in /yt/ gives /yt/hub
                // rather than /yt//hub. Any failure here is only logged.
                it.homeUrl = getYouTrackHomeUrl().trimEnd('/') + "/hub"
            }
            client.updateService(uuid, service)
        } catch (e: Exception) {
            logger.warn("Failed to update Hub service info", e)
        }
    }

    companion object : KLogging()
}
