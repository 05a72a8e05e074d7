/*
 * Registers and maintains the mobile app's OAuth client in Hub, separate from the main service.
 * The init block stores a random key and secret once. The lazy uuid then registers the service if
 * needed and resolves its Hub id by key. register and update send the client definition built by
 * toDto, then push vendor metadata through a client authenticated as the service itself.
 */
package jetbrains.youtrack.ring.sync.service

import java.util.UUID

import jetbrains.jetpass.rest.dto.ServiceJSON
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.core.annotations.LocalScoped
import jetbrains.youtrack.core.configuration.centralManager
import jetbrains.youtrack.ring.client.hubClient
import jetbrains.youtrack.ring.persistence.ringSettings

import org.springframework.stereotype.Component

@Component
@LocalScoped
class YouTrackMobileService : RingService {

    /**
     * Evaluated once per instance; if the lookup still finds nothing after registering, uuid stays
     * fixed at "unknown" for the life of the object.
     */
    override val uuid: String by lazy {
        if (!isRegistered()) {
            register()
        }

        fetchServiceByKey()?.id ?: "unknown"
    }

    override val key: String
        get() = ringSettings.ytMobileServiceKey ?: "YT_MOBILE_SERVICE_KEY_PLACEHOLDER"

    override val secret: String
        get() = ringSettings.ytMobileServiceSecret ?: key

    init {
        // Generate the mobile service key and secret once if they are missing
        transactional {
            ringSettings.ytMobileServiceKey = ringSettings.ytMobileServiceKey ?: UUID.randomUUID().toString()
            ringSettings.ytMobileServiceSecret = ringSettings.ytMobileServiceSecret ?: UUID.randomUUID().toString()
        }
    }

    override fun isRegistered() = fetchServiceByKey() != null

    override fun register() {
        // The service is created before uuid is read on the next line, because reading uuid for
        // the first time runs its lookup by key.
        client.createService(toDto(), null)
        updateVendorData(uuid, secret)
    }

    override fun update() {
        if (isRegistered()) {
            client.updateService(uuid, toDto())
            updateVendorData(uuid, secret)
        } else {
            register()
        }
    }

    private fun toDto(): ServiceJSON {
        return ServiceJSON().also {
            it.setKey(key)
            it.setSecret(secret)
            // Marked as not trusted, and the only allowed redirect target is the app's
            // custom-scheme landing URI.
            it.isTrusted = false
            it.redirectUris = setOf("ytoauth://landing.url")
            it.setName("${centralManager.applicationName} Mobile")
            it.iconUrl = getYouTrackIconDataUri()
        }
    }

    private fun updateVendorData(serviceId: String, serviceSecret: String) {
        val client = hubClient.accountsClient.hubClient.getAccountsClient(serviceId, serviceSecret)

        val service = ServiceJSON().also {
            it.applicationName = "YouTrack Mobile"
            it.version = RingService.VERSION
            it.vendor = RingService.VENDOR
            it.releaseDate = RingService.RELEASE_DATE
        }

        client.serviceClient.updateService(serviceId, service)
    }

}
