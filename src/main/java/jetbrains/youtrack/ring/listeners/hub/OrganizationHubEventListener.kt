/*
 * Mirrors Hub organization events into local organizations: additions and updates run
 * RingOrganization's resolveAndSync for the event's target id, and removal deletes the local
 * XdOrganization with that hubUuid. Additions and removals also invalidate the HubUuidCache, but
 * plain updates do not.
 */
package jetbrains.youtrack.ring.listeners.hub

import jetbrains.jetpass.api.event.Event
import jetbrains.jetpass.api.security.Organization
import jetbrains.youtrack.core.persistent.XdOrganization
import jetbrains.youtrack.ring.cache.HubUuidCache
import jetbrains.youtrack.ring.hubUuid
import jetbrains.youtrack.ring.sync.RingOrganization
import jetbrains.youtrack.spring.runtime.ServiceLocator

import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull

class OrganizationHubEventListener : FilteringHubEventListener<Organization>(true) {

    override fun handleAdded(event: Event) {
        RingOrganization(event.targetId).resolveAndSync()
        ServiceLocator.getBean<HubUuidCache>().invalidate()
    }

    override fun handleUpdated(event: Event) {
        RingOrganization(event.targetId).resolveAndSync()
    }

    override fun handleRemoved(event: Event) {
        // Only the first matching organization is deleted, and nothing happens if none matches.
        XdOrganization.all().filter { it.hubUuid eq event.targetId }.firstOrNull()?.delete()
        ServiceLocator.getBean<HubUuidCache>().invalidate()
    }
}
