/*
 * Looks up services registered in Hub by application name, but only while Hub integration is
 * enabled and the Hub API reports it is up. allByType logs a warning and throws when those
 * conditions fail, and firstByType turns any such failure into null. For "Konnector", the matching
 * service is the one whose key equals the stored konnector key, and it is wrapped so its secret
 * comes from the local KonnectorService.
 */
package jetbrains.youtrack.ring.impl

import jetbrains.jetpass.api.Service
import jetbrains.youtrack.api.ring.RingServiceDiscovery
import jetbrains.youtrack.config.ringConfig
import jetbrains.youtrack.ring.client.RemoteApiStatus
import jetbrains.youtrack.ring.client.hubApiStatus
import jetbrains.youtrack.ring.client.ringApi
import jetbrains.youtrack.ring.persistence.ringSettings
import jetbrains.youtrack.ring.sync.service.KonnectorService
import jetbrains.youtrack.spring.runtime.ServiceLocator

import mu.KLogging

import org.springframework.stereotype.Component

@Component("ringServiceDiscovery")
class ServiceDiscoveryImpl : RingServiceDiscovery {

    companion object: KLogging()

    override fun allByType(name: String): Iterable<Service> {
        if (ringConfig.isEnabled && hubApiStatus.get() == RemoteApiStatus.UP_AND_RUNNING)
            /**
             * Names match case-insensitively, and every call filters the full service list.
             */
            return ringApi.serviceDAO.allItems.filter { name.equals(it.applicationName, true) }
        else {
            val msg = "can't rely on Hub: ring config is ${if (ringConfig.isEnabled) "" else "not"} enabled " +
                    "and status ${hubApiStatus.get()}"
            logger.warn(msg)
            throw IllegalStateException(msg)
        }
    }

    override fun firstByType(name: String): Service? {
        // Any exception, including Hub being down, becomes null rather than reaching the caller.
        val hubResults = try {
            allByType(name)
        } catch (e: Exception) {
            null
        }
        // An exact, case-sensitive comparison, unlike the filter in allByType.
        return if (name == "Konnector") {
            // the Konnector service is wrapped so that it carries the locally known secret
            hubResults?.firstOrNull {it.key == ringSettings.konnectorKey }?.let {
                SecretAwareServiceDecorator(it, ServiceLocator.getBean<KonnectorService>().secret)
            }
        } else {
            hubResults?.firstOrNull()
        }
    }

    /**
     * Forwards every Service member to hubService except getSecret.
     */
    private class SecretAwareServiceDecorator(hubService: Service, val localSecret: String): Service by hubService {
        override fun getSecret() = localSecret
    }
}
