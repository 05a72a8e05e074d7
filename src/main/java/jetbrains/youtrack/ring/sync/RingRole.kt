/*
 * Mirrors one Hub role into a local XdRole: it fetches the role from Hub by id unless the role was
 * passed in. It matches the role to a local one, then copies over a unique name, the description,
 * the Hub id and the same permission set.
 */
package jetbrains.youtrack.ring.sync

import jetbrains.charisma.service.UniqueNameUtil
import jetbrains.jetpass.api.security.Role
import jetbrains.jetpass.client.accounts.Partial
import jetbrains.youtrack.core.persistent.user.XdRole
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.ring.client.hubClient
import jetbrains.youtrack.ring.hubUuid
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.exclude
import kotlinx.dnq.query.isEmpty
import kotlinx.dnq.query.query
import kotlinx.dnq.query.toList

class RingRole(private val remoteId: String) {
    constructor(role: Role) : this(role.id) {
        remoteRole = role
    }

    companion object {
        /**
         * Limits the Hub fetch to id, name, description and permission ids, the only fields
         * resolveAndSync reads.
         */
        val ROLE_PARTIAL: Partial<Partial.Role> = Partial.role(
                Partial.Role.ID,
                Partial.Role.NAME,
                Partial.Role.DESCRIPTION,
                Partial.Role.PERMISSIONS(Partial.Permission.ID)
        )
    }

    // Falls back to fetching the role from Hub whenever it was not supplied up front
    private var remoteRole: Role? = null
        get() = field ?: hubClient.accountsClient.roleClient.getRole(remoteId, ROLE_PARTIAL)

    fun resolveAndSync() {
        val localRole = resolveLocalRole()
        // A Hub role without a name gets a fallback name built from its id.
        val roleName = remoteRole?.name ?: "Role ${remoteRole?.id} from Hub"
        // The uniqueness check excludes localRole itself, so the role's own current name does not
        // count as a clash.
        localRole.name = UniqueNameUtil.generateUniqueName(roleName) { XdRole.query(XdRole::name eq it).exclude(localRole).isEmpty }
        localRole.description = remoteRole?.description
        localRole.hubUuid = remoteRole?.id

        // A Hub role with no permissions yields an empty list, so the next two lines strip every
        // Permission from the local role.
        val roleRingPermissionIds: List<String?> = remoteRole?.permissions?.map { it.id } ?: emptyList()
        Permission.values().filter { roleRingPermissionIds.contains(it.hubUuid) }.forEach { localRole.addPermission(it) }
        Permission.values().filter { !roleRingPermissionIds.contains(it.hubUuid) }.forEach { localRole.removePermission(it) }
    }

    /**
     * Prefers a role already linked by hubUuid, then an unlinked role with the same name, and
     * creates a new XdRole only when neither exists.
     */
    private fun resolveLocalRole(): XdRole {
        return XdRole.all().toList().firstOrNull { it.hubUuid == remoteId }
                ?: XdRole.all().toList().firstOrNull { it.hubUuid == null && it.name == remoteRole?.name } ?: XdRole.new()
    }
}
