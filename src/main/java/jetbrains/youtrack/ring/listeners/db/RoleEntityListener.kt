/*
 * Passes every added, updated or removed role to the role adapter on hubAdapterFactory, using the
 * matching add, update or remove call.
 */
package jetbrains.youtrack.ring.listeners.db

import jetbrains.youtrack.core.persistent.user.XdRole
import jetbrains.youtrack.ring.export.hubAdapterFactory

class RoleEntityListener: HubReplicatingEntityAdapter<XdRole>() {
    override fun added(added: XdRole) {
        hubAdapterFactory.roleAdapter.add(added)
    }

    /**
     * The old role is not passed on.
     */
    override fun updated(old: XdRole, current: XdRole) {
        hubAdapterFactory.roleAdapter.update(current)
    }

    override fun removed(removed: XdRole) {
        hubAdapterFactory.roleAdapter.remove(removed)
    }
}
