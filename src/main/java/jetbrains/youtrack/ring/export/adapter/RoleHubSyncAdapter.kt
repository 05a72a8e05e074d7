/*
 * Exports a role to Hub by linking it to an existing Hub role found by name or by creating a new
 * one, and pushes later edits and deletions. add writes the Hub id to the role through hubUuid,
 * and update and remove depend on that id being set. toDto builds the payload that both add and
 * update send.
 */
package jetbrains.youtrack.ring.export.adapter

import jetbrains.jetpass.client.Filter
import jetbrains.jetpass.client.accounts.RoleClient
import jetbrains.jetpass.rest.dto.PermissionJSON
import jetbrains.jetpass.rest.dto.RoleJSON
import jetbrains.youtrack.api.ring.HubExportResult
import jetbrains.youtrack.core.persistent.user.XdRole
import jetbrains.youtrack.core.security.DefaultRole
import jetbrains.youtrack.ring.client.hubClient
import jetbrains.youtrack.ring.export.FailureExportResult
import jetbrains.youtrack.ring.export.SuccessExportResult
import jetbrains.youtrack.ring.hubUuid
import jetbrains.youtrack.ring.hubUuidNotNull

class RoleHubSyncAdapter : XdEntityHubSyncAdapter<XdRole>() {
    private val roleClient: RoleClient
        get() = hubClient.accountsClient.roleClient

    override fun add(youtrackEntity: XdRole): HubExportResult {
        try {
            // The query matches either the Hub spelling of a default role or the local name, so
            // the DefaultRole.SYSTEM_ADMIN name is also looked up as "System Admin".
            val filter = Filter().query("name: {${youtrackEntity.name.toHubRoleName()}} or name: {${youtrackEntity.name}}")
            val existingRing = roleClient.getRolePage(filter, null).items

            val dto = youtrackEntity.toDto()
            if (existingRing.isNotEmpty()) {
                // If several Hub roles match, the first is taken, and its content is overwritten
                // with the local data before it is linked.
                val ringId = existingRing.first().id!!
                roleClient.updateRole(ringId, dto)
                youtrackEntity.hubUuid = ringId
                return SuccessExportResult(ringId, "Role ${youtrackEntity.name} linked with Hub")
            }

            // Creation is wrapped in retry, and any exception in this block, including a null id
            // hitting !!, becomes a FailureExportResult.
            val result = retry { roleClient.createRole(dto, null) }
            youtrackEntity.hubUuid = result.id
            return SuccessExportResult(result.id!!, "Role ${youtrackEntity.name} exported into Hub")
        } catch (e: Exception) {
            return FailureExportResult("The following role cannot be exported to hub: ${youtrackEntity.name}", e)
        }
    }

    private fun XdRole.toDto(): RoleJSON {
        val dto = RoleJSON()
        dto.name = this.name
        // Key and immutability are sent only while the role has no Hub id, which is the case
        // during add; a name that matches no DefaultRole leaves both unset.
        if (this.hubUuid == null) {
            DefaultRole.values().filter { it.roleName == this.name }.forEach {
                dto.key = it.hubRoleKey
                dto.isImmutable = it.isImmutable
            }
        }
        dto.description = this.description
        dto.permissions = this.permissions.asSequence().map {
            val permissionsItem = PermissionJSON()
            // Permissions are referenced only by their Hub id, read through hubUuidNotNull.
            permissionsItem.id = it.hubUuidNotNull
            permissionsItem
        }.toList()
        return dto
    }

    private fun String.toHubRoleName(): String {
        return when (this) {
            DefaultRole.SYSTEM_ADMIN.roleName -> "System Admin"
            DefaultRole.PROJECT_ADMIN.roleName -> "Project Admin"
            DefaultRole.CONTRIBUTOR.roleName -> "Contributor"
            else -> this
        }
    }

    override fun update(youtrackEntity: XdRole) {
        roleClient.updateRole(youtrackEntity.hubUuidNotNull, youtrackEntity.toDto())
    }

    override fun remove(youtrackEntity: XdRole) {
        roleClient.deleteRole(youtrackEntity.hubUuidNotNull, null)
    }
}
