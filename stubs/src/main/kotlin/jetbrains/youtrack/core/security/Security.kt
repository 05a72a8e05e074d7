// Stand-in for the host's security: default roles, permission checks over assigned roles and the current user.
package jetbrains.youtrack.core.security

import java.util.concurrent.ConcurrentHashMap
import jetbrains.youtrack.core.persistent.user.XdAssignedRole
import jetbrains.youtrack.core.persistent.user.XdGlobalScope
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Permission.*
import kotlinx.dnq.query.asSequence

enum class DefaultRole(
    val roleName: String, val hubRoleKey: String, val description: String,
    val isImmutable: Boolean, val permissions: Set<Permission>
) {
    SYSTEM_ADMIN("System Admin", "system-admin", "Manages the whole installation", true, Permission.values().toSet()),
    PROJECT_ADMIN("Project Admin", "project-admin", "Manages projects", false,
        Permission.values().filter { !it.isGlobal }.toSet() + setOf(READ_USER, READ_USERGROUP)),
    CONTRIBUTOR("Developer", "developer", "Works on issues and articles", false,
        setOf(READ_PROJECT, READ_ISSUE, CREATE_ISSUE, UPDATE_ISSUE, READ_COMMENT, CREATE_COMMENT, READ_ATTACHMENT,
            CREATE_ATTACHMENT, READ_WORK_ITEM, UPDATE_WORK_ITEM, READ_ARTICLE, CREATE_ARTICLE, READ_REPORT, READ_USER)),
    REPORTER("Issue Creator", "reporter", "Creates issues and comments on them", false,
        setOf(READ_PROJECT, READ_ISSUE, CREATE_ISSUE, READ_COMMENT, CREATE_COMMENT, READ_ATTACHMENT, CREATE_ATTACHMENT))
}

val security = Security()

class Security {
    private val closures = ConcurrentHashMap<Permission, Set<Permission>>()

    // A permission is granted when a globally assigned role of the user or of one of the user's groups holds it
    // or a permission that implies it.
    fun hasPermission(user: XdUser, permission: Permission): Boolean {
        if (user.banned) return false
        val assigned = user.grantedRoles.asSequence() + user.groups.asSequence().flatMap { it.grantedRoles.asSequence() }
        val global = XdGlobalScope.get()
        return assigned.filter { it.scope == global }
            .any { role: XdAssignedRole -> role.role.permissions.any { permission in closure(it) } }
    }

    fun getImplementationName(localized: Boolean): String = "Role lookup with implied permission closure cache"

    fun invalidateAll() = closures.clear()

    private fun closure(p: Permission): Set<Permission> = closures.getOrPut(p) {
        setOf(p) + p.impliedPermissions.flatMap { closure(it) }
    }
}

val principalManager = PrincipalManager()

val loggedInUserOrNull: XdUser? get() = principalManager.currentUser

val loggedInUser: XdUser get() = loggedInUserOrNull ?: throw IllegalStateException("No user is logged in on this thread")

class PrincipalManager {
    private val principal = ThreadLocal<XdUser?>()
    private val temporary = ThreadLocal<XdUser?>()

    val currentUser: XdUser? get() = temporary.get() ?: principal.get()

    fun setPrincipal(user: XdUser?) = principal.set(user)

    fun setTemporaryServerPrincipal(user: XdUser) = temporary.set(user)

    fun unsetTemporaryServerPrincipal() = temporary.remove()
}
