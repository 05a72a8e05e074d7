/*
 * Lists the organizations a user belongs to in Hub, directly or transitively, as local
 * organizations. Hub's ids are resolved through the uuid cache. The result is empty when Hub is
 * disabled or broken, the user is unknown to Hub, or Hub reports no organizations.
 */
package jetbrains.youtrack.ring.impl

import jetbrains.youtrack.api.ring.RingOrganizationApi
import jetbrains.youtrack.config.ringConfig
import jetbrains.youtrack.core.persistent.XdOrganization
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.ring.cache.HubUuidCache
import jetbrains.youtrack.ring.client.ringApi
import jetbrains.youtrack.ring.getHubUuid
import jetbrains.youtrack.spring.runtime.ServiceLocator

import org.springframework.stereotype.Component

@Component("ringOrganizationApi")
open class RingOrganizationApiImpl : RingOrganizationApi {
    override fun getOrganizations(user: XdUser): Collection<XdOrganization> {
        if (!ringConfig.isEnabled || ringConfig.isBroken) {
            return emptyList()
        }

        // The return inside let exits the function. A null user or a null organization list falls
        // through to the empty list below.
        ringApi.userDAO.get(user.getHubUuid())?.transitiveOrganizations?.let { orgs ->
            return orgs.mapNotNull {
                // Organizations that the cache cannot resolve are dropped by mapNotNull.
                val cache = ServiceLocator.getBean<HubUuidCache>()
                cache.getOrganization(it.id)
            }
        }

        return emptyList()
    }
}
