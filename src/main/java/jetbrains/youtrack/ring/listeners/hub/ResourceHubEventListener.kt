/*
 * Handles Hub resource events for local projects linked by hubUuid. Removal unlinks each matching
 * project by clearing its hubUuid. An update re-reads the Hub project, refreshes the local team's
 * Hub id and then syncs that team.
 */
package jetbrains.youtrack.ring.listeners.hub

import jetbrains.jetpass.api.event.Event
import jetbrains.jetpass.api.security.Resource
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.persistent.scheduledForRemoval
import jetbrains.youtrack.ring.cache.HubUuidCache
import jetbrains.youtrack.ring.client.ringApi
import jetbrains.youtrack.ring.hubUuid
import jetbrains.youtrack.ring.sync.RingTeam
import jetbrains.youtrack.spring.runtime.ServiceLocator

import kotlinx.dnq.query.filter
import kotlinx.dnq.query.toList

class ResourceHubEventListener : FilteringHubEventListener<Resource>(true) {
    override fun handleRemoved(event: Event) {
        XdProject.all().toList().filter { event.targetId == it.hubUuid }.forEach { it.hubUuid = null }
    }

    override fun handleUpdated(event: Event) {
        val affected = XdProject.all().filter { it.hubUuid eq event.targetId }.toList()
        if (affected.isNotEmpty()) {
            val hubUuidCache = ServiceLocator.getBean<HubUuidCache>()
            // Only the first matching project is handled, and it is skipped if it is scheduled for
            // removal.
            val xdProject = affected.first()
            if (!xdProject.scheduledForRemoval) {
                // Invalidating first means the getProjectId lookup used to fetch the Hub project
                // happens after invalidation.
                hubUuidCache.invalidate()
                xdProject.team.hubUuid = (ringApi.projectDAO.get(hubUuidCache.getProjectId(xdProject)))?.team?.id
                RingTeam(xdProject.team.hubUuid!!).resolveAndSync()
            }
        }
    }
}
