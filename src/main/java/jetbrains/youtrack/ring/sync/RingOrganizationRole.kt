/*
 * Mirrors one remote organization role from the hub into a local assigned role. An instance is
 * built either from a remote id or from an already fetched role. Lazy lookups match the role's
 * owner to a local user or group, and its role and organization to local entities, by hubUuid.
 * resolveAndSync stops with a warning if any match is missing; otherwise it finds or creates the
 * assigned role keyed by the remote id and sets its holder, role and organization scope.
 */
package jetbrains.youtrack.ring.sync

import jetbrains.jetpass.api.security.OrganizationRole
import jetbrains.jetpass.client.accounts.Partial
import jetbrains.youtrack.core.persistent.XdOrganization
import jetbrains.youtrack.core.persistent.user.XdAssignedRole
import jetbrains.youtrack.core.persistent.user.XdOrganizationScope
import jetbrains.youtrack.core.persistent.user.XdRole
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.ring.client.hubClient
import jetbrains.youtrack.ring.hubUuid
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import mu.KLogging

class RingOrganizationRole(private val remoteId: String) {
    /**
     * Set only by the secondary constructor; when it stays null, every getRemoteOrganizationRole
     * call asks the hub client again.
     */
    private var remoteOrganizationRole: OrganizationRole? = null

    constructor(role: OrganizationRole): this(role.id) {
        remoteOrganizationRole = role
    }

    private fun getRemoteOrganizationRole(): OrganizationRole? {
        return remoteOrganizationRole ?: hubClient.accountsClient.organizationRoleClient
            .getOrganizationRole(remoteId, ORGANIZATION_ROLE_PARTIAL)
    }

    /**
     * The owner id is looked up among both users and groups, since an owner can be either.
     */
    private val user: XdUser? by lazy {
        XdUser.all().filter {
            it.hubUuid eq getRemoteOrganizationRole()?.owner?.id
        }.firstOrNull()
    }
    private val group: XdUserGroup? by lazy {
        XdUserGroup.all().filter {
            it.hubUuid eq getRemoteOrganizationRole()?.owner?.id
        }.firstOrNull()
    }
    private val role: XdRole? by lazy {
        XdRole.all().filter {
            it.hubUuid eq getRemoteOrganizationRole()?.role?.id
        }.firstOrNull()
    }
    private val organization: XdOrganization? by lazy {
        XdOrganization.all().filter {
            it.hubUuid eq getRemoteOrganizationRole()?.organization?.id
        }.firstOrNull()
    }

    fun resolveAndSync() {
        if(user == null && group == null) {
            logger.warn("Can't match ${getRemoteOrganizationRole()?.owner?.id} with a user or a group, skipping the organization role")
            return
        }
        if(role == null) {
            logger.warn("Role ${getRemoteOrganizationRole()?.role?.id} matches nothing in YouTrack, skipping the organization role")
            return
        }
        if(organization == null) {
            logger.warn("Organization ${getRemoteOrganizationRole()?.organization?.id} matches nothing in YouTrack, skipping the organization role")
            return
        }
        val assignedRole = resolveUserRole()
        // A user is preferred over a group when both match the owner id.
        assignedRole.holder = user ?: group ?: return
        // These non-null assertions hold because the checks above return early on null.
        assignedRole.role = role!!
        assignedRole.scope = XdOrganizationScope.getOrCreate(organization!!)
    }

    // Finds the local assigned role bound to the remote id, or creates a new one
    private fun resolveUserRole(): XdAssignedRole {
        // The assigned role is keyed by the remote id, so repeated syncs update the same entity
        // instead of adding new ones.
        return XdAssignedRole.all().filter {
            it.hubUuid eq remoteId
        }.firstOrNull() ?: XdAssignedRole.new { hubUuid = remoteId }
    }

    companion object : KLogging() {
        /**
         * Requests only the ids of the role, owner and organization, which are the only fields the
         * lookups read.
         */
        val ORGANIZATION_ROLE_PARTIAL = Partial.organizationRole(
            Partial.OrganizationRole.ID,
            Partial.OrganizationRole.ROLE(Partial.Role.ID),
            Partial.OrganizationRole.OWNER(Partial.AuthorityHolder.ID),
            Partial.OrganizationRole.ORGANIZATION(Partial.Organization.ID)
        )
    }
}
