/*
 * Keeps project role assignments aligned with Hub: adds and updates are resolved and synced by Hub
 * id, and removal deletes the first local XdAssignedRole whose hubUuid equals the event's target.
 * It does nothing if none matches.
 */
package jetbrains.youtrack.ring.listeners.hub

import jetbrains.jetpass.api.event.Event
import jetbrains.jetpass.api.security.ProjectRole
import jetbrains.youtrack.core.persistent.user.XdAssignedRole
import jetbrains.youtrack.ring.hubUuid
import jetbrains.youtrack.ring.sync.RingProjectRole

import kotlinx.dnq.query.toList

class ProjectRoleHubEventListener : FilteringHubEventListener<ProjectRole>(true) {
    override fun handleAdded(event: Event) {
        RingProjectRole(event.targetId).resolveAndSync()
    }

    override fun handleUpdated(event: Event) {
        RingProjectRole(event.targetId).resolveAndSync()
    }

    override fun handleRemoved(event: Event) {
        XdAssignedRole.all().toList().find { it.hubUuid == event.targetId }?.delete()
    }
}
