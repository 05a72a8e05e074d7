/*
 * Names a new role with the system administrator default role name; the object holds no state.
 */
package jetbrains.youtrack.ring.impl

import jetbrains.youtrack.core.persistent.user.XdRole
import jetbrains.youtrack.core.security.DefaultRole

internal object HubRootRestorerRestoreRootLocallyNewRoleClosure : (XdRole) -> Unit {
    override fun invoke(xdNewRole: XdRole) {
        xdNewRole.name = DefaultRole.SYSTEM_ADMIN.roleName
    }
}
