/*
 * Keeps assigned organization roles in step with Hub: added and updated roles are resolved and
 * synced by their Hub id, and removal deletes the local XdAssignedRole carrying that id.
 */
package jetbrains.youtrack.ring.listeners.hub

import jetbrains.jetpass.api.event.Event
import jetbrains.jetpass.api.security.OrganizationRole
import jetbrains.youtrack.core.persistent.user.XdAssignedRole
import jetbrains.youtrack.ring.hubUuid
import jetbrains.youtrack.ring.sync.RingOrganizationRole

import kotlinx.dnq.query.toList

class OrganizationRoleHubEventListener : FilteringHubEventListener<OrganizationRole>(false) {
    override fun handleAdded(event: Event) {
        RingOrganizationRole(event.targetId).resolveAndSync()
    }

    override fun handleUpdated(event: Event) {
        RingOrganizationRole(event.targetId).resolveAndSync()
    }

    override fun handleRemoved(event: Event) {
        // Loads every assigned role and deletes only the first one with a matching hubUuid; no
        // match is a no-op.
        XdAssignedRole.all().toList().find { it.hubUuid == event.targetId }?.delete()
    }
}
