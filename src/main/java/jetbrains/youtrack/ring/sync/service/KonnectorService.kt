/*
 * Keeps the Konnector service present in Hub, using the configured Konnector key as both key and
 * secret. update() changes the service found by fetchServiceByKey, or registers it when none is
 * found. register() creates the service and stores its id in the settings. When no key is
 * configured, register() stores SERVICE_IS_DISABLED instead and contacts no one.
 */
package jetbrains.youtrack.ring.sync.service

import jetbrains.jetpass.client.accounts.Partial
import jetbrains.jetpass.rest.dto.ServiceJSON
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.core.annotations.LocalScoped
import jetbrains.youtrack.ring.persistence.ringSettings

import org.springframework.stereotype.Component

// The Konnector service in Hub; its key (also its secret) comes from the settings, its id is kept there
@Component
@LocalScoped
class KonnectorService : RingService {

    /**
     * Each read may ask Hub again. With no service found, the stored id is used; this is
     * SERVICE_IS_DISABLED after a register() without a key, and unknown when nothing is stored.
     */
    override val uuid: String
        get() = fetchServiceByKey()?.id ?: ringSettings.konnectorServiceId ?: "unknown"

    override val key: String
        get() = ringSettings.konnectorKey ?: "KONNECTOR_SERVICE_KEY_PLACEHOLDER"

    override val secret: String
        get() = key

    override fun isRegistered() = fetchServiceByKey() != null

    override fun register() {
        if (ringSettings.konnectorKey == null) {
            // no Konnector is configured for this YouTrack
            transactional { ringSettings.konnectorServiceId = SERVICE_IS_DISABLED }
            return
        }
        // Only the id field is asked back. It is saved in its own transactional block after the
        // remote call succeeds.
        val createdService = client.createService(toDto(), Partial.service(Partial.Service.ID))
        transactional { ringSettings.konnectorServiceId = createdService.id }
    }

    override fun update() {
        if (isRegistered()) {
            // uuid is read again here, so Hub is asked for the service once more after
            // isRegistered.
            client.updateService(uuid, toDto())
        } else {
            register()
        }
    }

    private fun toDto(): ServiceJSON {
        return ServiceJSON().also {
            it.setKey(key)
            it.setSecret(secret)
            it.setName("Konnector")
            it.applicationName = "Konnector"
            it.vendor = RingService.VENDOR
        }
    }

    companion object {
        const val SERVICE_IS_DISABLED = "service-is-disabled"
    }
}
