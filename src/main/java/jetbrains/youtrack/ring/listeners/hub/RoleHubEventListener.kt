/*
 * Syncs Hub roles into local XdRole entities: adds and updates are resolved and synced by Hub id,
 * and removal deletes the first local role whose hubUuid matches.
 */
package jetbrains.youtrack.ring.listeners.hub

import jetbrains.jetpass.api.event.Event
import jetbrains.jetpass.api.security.Role
import jetbrains.youtrack.core.persistent.user.XdRole
import jetbrains.youtrack.ring.hubUuid
import jetbrains.youtrack.ring.sync.RingRole

import kotlinx.dnq.query.toList

class RoleHubEventListener : FilteringHubEventListener<Role>(false) {
    override fun handleAdded(event: Event) {
        RingRole(event.targetId).resolveAndSync()
    }

    override fun handleUpdated(event: Event) {
        RingRole(event.targetId).resolveAndSync()
    }

    override fun handleRemoved(event: Event) {
        // A matching role that is a reporter role is never deleted.
        XdRole.all().toList().find {
            it.hubUuid == event.targetId
        }?.takeIf { !it.isReporter }?.delete()
    }
}
