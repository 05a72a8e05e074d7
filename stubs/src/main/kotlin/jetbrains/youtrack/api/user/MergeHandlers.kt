// Stand-in for the host's merge handlers: a user or group merged into another, or deleted with a successor.
package jetbrains.youtrack.api.user

import jetbrains.charisma.customfields.persistence.fields.XdUsersBundle
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdAssignedRole
import jetbrains.youtrack.core.persistent.user.XdAuthorityHolder
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.isNotEmpty
import kotlinx.dnq.query.query
import kotlinx.dnq.query.toList

val userMergeHandlers = UserMergeHandlers()

val userGroupMergeHandlers = UserGroupMergeHandlers()

// Moves role assignments to [target], dropping those it already has.
private fun moveRoles(roles: XdQuery<XdAssignedRole>, target: XdAuthorityHolder, targetRoles: XdQuery<XdAssignedRole>) {
    val held = targetRoles.toList().map { it.role to it.scope }.toSet()
    roles.toList().forEach { if (it.role to it.scope in held) it.delete() else it.holder = target }
}

class UserMergeHandlers {
    fun merge(source: XdUser, target: XdUser) {
        source.groups.toList().forEach { target.groups.add(it) }
        moveRoles(source.grantedRoles, target, target.grantedRoles)
        deleteWithSuccessor(source, target)
    }

    fun deleteWithSuccessor(source: XdUser, successor: XdUser) {
        XdIssue.all().filter { it.reporter eq source }.toList().forEach { it.reporter = successor }
        source.delete()
    }
}

class UserGroupMergeHandlers {
    // A group is in use while it holds roles or a user bundle refers to it.
    fun hasUsages(group: XdUserGroup): Boolean =
        group.grantedRoles.isNotEmpty || XdUsersBundle.query(XdUsersBundle::groups contains group).isNotEmpty

    fun merge(source: XdUserGroup, target: XdUserGroup) {
        source.users.toList().forEach { target.users.add(it) }
        moveRoles(source.grantedRoles, target, target.grantedRoles)
        deleteWithSuccessor(source, target)
    }

    fun deleteWithSuccessor(source: XdUserGroup, successor: XdUserGroup) {
        source.delete()
    }
}
