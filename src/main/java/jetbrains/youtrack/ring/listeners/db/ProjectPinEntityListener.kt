/*
 * Forwards every added, updated or removed project pin to the pinned-projects adapter on
 * hubAdapterFactory, one matching call per event.
 */
package jetbrains.youtrack.ring.listeners.db

import jetbrains.youtrack.core.persistent.issue.XdProjectPin
import jetbrains.youtrack.ring.export.hubAdapterFactory

open class ProjectPinEntityListener : HubReplicatingEntityAdapter<XdProjectPin>() {
    override fun added(added: XdProjectPin) {
        hubAdapterFactory.pinnedProjectsAdapter.add(added)
    }

    /**
     * Only the current pin is sent on; the old state is not used.
     */
    override fun updated(old: XdProjectPin, current: XdProjectPin) {
        hubAdapterFactory.pinnedProjectsAdapter.update(current)
    }

    override fun removed(removed: XdProjectPin) {
        hubAdapterFactory.pinnedProjectsAdapter.remove(removed)
    }
}
