/*
 * Fills a newly created assigned role with the given role, the user currently held in the shared
 * reference, and the global scope.
 */
package jetbrains.youtrack.ring.impl

import jetbrains.youtrack.core.persistent.user.XdAssignedRole
import jetbrains.youtrack.core.persistent.user.XdGlobalScope
import jetbrains.youtrack.core.persistent.user.XdRole
import jetbrains.youtrack.core.persistent.user.XdUser
import java.util.concurrent.atomic.AtomicReference

internal class HubRootRestorerRestoreRootLocallyNewAssignedRoleClosure(
    private val role: XdRole,
    private val root: AtomicReference<XdUser?>,
    private val globalScope: XdGlobalScope
) : (XdAssignedRole) -> Unit {
    override fun invoke(xdAssignedRole: XdAssignedRole) {
        xdAssignedRole.role = role
        // The reference must already hold a user when this runs; an empty one throws
        // NullPointerException here.
        xdAssignedRole.holder = root.get()!!
        xdAssignedRole.scope = globalScope
    }
}
