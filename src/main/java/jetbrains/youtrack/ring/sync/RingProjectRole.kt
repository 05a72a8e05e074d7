/*
 * Maps one Hub project role onto a local assigned role by matching the owner to a local user or
 * group, and the role and project to local entities, all by Hub id. The lazy lookups each resolve
 * once, and each reads getRemoteProjectRole, which asks Hub again every time when only an id was
 * given. resolveAndSync checks owner, role, then project, and logs a warning and stops at the
 * first one that has no match. Otherwise it finds or creates the assigned role keyed by remoteId
 * and sets its holder, role and scope.
 */
package jetbrains.youtrack.ring.sync

import jetbrains.jetpass.api.security.ProjectRole
import jetbrains.jetpass.client.accounts.Partial
import jetbrains.youtrack.api.ring.ringDataStore
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdAssignedRole
import jetbrains.youtrack.core.persistent.user.XdAuthorityHolder
import jetbrains.youtrack.core.persistent.user.XdGlobalScope
import jetbrains.youtrack.core.persistent.user.XdProjectScope
import jetbrains.youtrack.core.persistent.user.XdRole
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.ring.client.hubClient
import jetbrains.youtrack.ring.hubUuid

import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull

import mu.KLogging

class RingProjectRole {
    private val remoteId: String

    private var remoteProjectRole: ProjectRole? = null

    constructor(remoteId: String) {
        this.remoteId = remoteId
    }

    constructor(role: ProjectRole) : this(role.id) {
        remoteProjectRole = role
    }

    /**
     * Evaluated once on first access; resolveAndSync reads this before group, so a user sharing
     * the owner id wins over a group.
     */
    private val user: XdUser? by lazy {
        XdUser.all().filter { it.hubUuid eq getRemoteProjectRole()?.owner?.id }.firstOrNull()
    }

    private val group: XdUserGroup? by lazy {
        XdUserGroup.all().filter { it.hubUuid eq getRemoteProjectRole()?.owner?.id }.firstOrNull()
    }

    private val role: XdRole? by lazy {
        XdRole.all().filter { it.hubUuid eq getRemoteProjectRole()?.role?.id }.firstOrNull()
    }

    /**
     * Read only for non-global projects, after the global check in resolveAndSync.
     */
    private val project: XdProject? by lazy {
        ringDataStore.getProject(getRemoteProjectRole()?.project?.id!!)
    }

    // Falls back to fetching from Hub on every call when no role was given
    fun getRemoteProjectRole(): ProjectRole? {
        return if (remoteProjectRole != null) remoteProjectRole else {
            hubClient.accountsClient.projectRoleClient.getProjectRole(remoteId, PROJECT_ROLE_PARTIAL)
        }
    }

    companion object : KLogging() {
        /**
         * Asks Hub only for the ids of role, owner and project plus the project's global flag,
         * which is all this class reads.
         */
        val PROJECT_ROLE_PARTIAL: Partial<Partial.ProjectRole> = Partial.projectRole(
            Partial.ProjectRole.ID,
            Partial.ProjectRole.ROLE(Partial.Role.ID),
            Partial.ProjectRole.OWNER(Partial.AuthorityHolder.ID),
            Partial.ProjectRole.PROJECT(Partial.Project.ID, Partial.Project.GLOBAL)
        )
    }

    fun resolveAndSync() {
        val holder: XdAuthorityHolder? = user ?: group
        if (holder == null) {
            logger.warn("Can't match ${getRemoteProjectRole()?.owner?.id} with a user or a group, skipping the project role")
            return
        }

        if (role == null) {
            logger.warn("Role ${getRemoteProjectRole()?.role?.id} matches nothing in YouTrack, skipping the project role")
            return
        }

        // A global project needs no local project, so the scope is the global one and the project
        // lookup is skipped.
        if (getRemoteProjectRole()?.project?.isGlobal == true) {
            resolveUserRole().apply {
                this.holder = holder
                this.role = this@RingProjectRole.role!!
                this.scope = XdGlobalScope.get()
            }
            return
        }

        if (project == null) {
            logger.warn("Project ${getRemoteProjectRole()?.project?.id} matches nothing in YouTrack, skipping the project role")
            return
        }

        resolveUserRole().apply {
            this.holder = holder
            this.role = this@RingProjectRole.role!!
            this.scope = XdProjectScope.getOrCreate(project!!)
        }
    }

    /**
     * Looks up by remoteId first, so repeated syncs of the same Hub role update one entity instead
     * of creating duplicates.
     */
    private fun resolveUserRole(): XdAssignedRole {
        return XdAssignedRole.all().filter { it.hubUuid eq remoteId }.firstOrNull() ?: XdAssignedRole.new {
            hubUuid = remoteId
        }
    }
}
