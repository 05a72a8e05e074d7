/*
 * Forwards each add, update and removal of an assigned role unchanged to the shared
 * assignedRoleAdapter, with no filtering; the class is open, so these hooks can be overridden.
 */
package jetbrains.youtrack.ring.listeners.db

import jetbrains.youtrack.core.persistent.user.XdAssignedRole
import jetbrains.youtrack.ring.export.hubAdapterFactory

open class UserRoleEntityListener : HubReplicatingEntityAdapter<XdAssignedRole>() {
    override fun added(added: XdAssignedRole) {
        hubAdapterFactory.assignedRoleAdapter.add(added)
    }

    override fun updated(old: XdAssignedRole, current: XdAssignedRole) {
        hubAdapterFactory.assignedRoleAdapter.update(current)
    }

    override fun removed(removed: XdAssignedRole) {
        hubAdapterFactory.assignedRoleAdapter.remove(removed)
    }
}
