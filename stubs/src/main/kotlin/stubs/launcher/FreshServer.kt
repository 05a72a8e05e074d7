// Stand-in for the host's first start: what the store of a fresh server holds.
package stubs.launcher

import jetbrains.youtrack.core.persistent.XdNotificationsConfig
import jetbrains.youtrack.core.persistent.user.XdAssignedRole
import jetbrains.youtrack.core.persistent.user.XdGlobalScope
import jetbrains.youtrack.core.persistent.user.XdRole
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.security.DefaultRole
import jetbrains.youtrack.core.user.PasswordGenerator
import jetbrains.youtrack.persistent.XdApplicationMetaData
import jetbrains.youtrack.persistent.markAsRoot

internal object FreshServer {
    // Creates the root user with the System Admin role in the global scope, the guest, the All Users group, the
    // application metadata and the notifications config, unless the store has a root already; true when it did.
    fun create(rootPassword: String, baseUrl: String): Boolean {
        if (XdUser.findRoot() != null) return false
        val systemAdmin = DefaultRole.SYSTEM_ADMIN.let { r ->
            XdRole.new { name = r.roleName; description = r.description; permissions = r.permissions }
        }
        val root = XdUser.new {
            login = "root"
            fullName = "Root"
            markAsRoot()
            PasswordGenerator.setFor(this, rootPassword)
        }
        XdAssignedRole.new { holder = root; role = systemAdmin; scope = XdGlobalScope.get() }
        XdUser.new { login = XdUser.GUEST_LOGIN; fullName = "Guest" }
        XdUserGroup.new { name = "All Users"; allUsersGroup = true }
        XdApplicationMetaData.get()
        // Created with its base URL in one go: what a fresh server holds is no change for the module's listeners
        XdNotificationsConfig.new { this.baseUrl = baseUrl }
        return true
    }
}
