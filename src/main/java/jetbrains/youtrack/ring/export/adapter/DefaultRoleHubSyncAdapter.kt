/*
 * Pushes YouTrack default roles into Hub as default roles; only bulk export and update do
 * anything, while single export, add and remove throw. bulkExport reads the default roles of the
 * service identified by ringSettings.serviceId once. It creates each role whose key is missing and
 * hands the rest to update. update writes a role in two passes. The first pass sends the full role
 * to that service. The second sends only permissions to the service of the HubService bean,
 * matching its role by key with "youtrack-" removed.
 */
package jetbrains.youtrack.ring.export.adapter

import jetbrains.jetpass.client.accounts.ServiceClient
import jetbrains.jetpass.rest.dto.PermissionJSON
import jetbrains.jetpass.rest.dto.RoleJSON
import jetbrains.jetpass.rest.dto.ServiceJSON
import jetbrains.youtrack.api.ring.HubExportResult
import jetbrains.youtrack.core.security.DefaultRole
import jetbrains.youtrack.ring.client.hubClient
import jetbrains.youtrack.ring.export.FailureExportResult
import jetbrains.youtrack.ring.getHubUuid
import jetbrains.youtrack.ring.persistence.ringSettings
import jetbrains.youtrack.ring.sync.service.HubService
import jetbrains.youtrack.spring.runtime.ServiceLocator

import mu.KLogging

class DefaultRoleHubSyncAdapter : HubSyncAdapter<DefaultRole>() {
    override fun export(youtrackEntity: DefaultRole): HubExportResult {
        throw UnsupportedOperationException("Dynamic default role export is not supported")
    }

    override fun bulkExport(entities: Iterable<DefaultRole>) {
        // Hub roles are read once before the loop, so two entities with the same missing key both
        // reach addDefaultRole.
        val hubDefaultRoles = client.getDefaultRolePage(null, null).items
        val hubDefaultRolesKeys = hubDefaultRoles.map { it.key }
        // Each role has its own try, so a RuntimeException for one role does not stop the
        // remaining roles.
        entities.forEach { role ->
            try {
                // The key is compared exactly as stored, prefix included, against the keys
                // returned by Hub.
                if (!hubDefaultRolesKeys.contains(role.hubRoleKey)) {
                    retry { client.addDefaultRole(role.toDto(), null) }
                } else {
                    update(role)
                }
            } catch (e: RuntimeException) {
                FailureExportResult("Failed to export default role into Hub", e)
            }
        }
    }

    override fun add(youtrackEntity: DefaultRole): HubExportResult {
        throw UnsupportedOperationException("Dynamic default role export is not supported")
    }

    override fun update(youtrackEntity: DefaultRole) {
        // First pass: find the role on the configured service by its full hubRoleKey.
        val defaultRole = client.getDefaultRolePage(null, null).defaultroles
            .firstOrNull { it.key == youtrackEntity.hubRoleKey }
        // A missing role only logs a warning; the second pass below still runs.
        if (defaultRole == null) {
            logger.warn("Default role ${youtrackEntity.roleName} update has not been replicated to Hub - no matching role found")
        } else {
            val serviceJson = ServiceJSON()
            val updatedRole = youtrackEntity.toDto()
            // Only this one role is sent in defaultRoles.
            serviceJson.defaultRoles = setOf(updatedRole)
            try {
                hubClient.accountsClient.serviceClient.updateService(ringSettings.serviceId!!, serviceJson)
            } catch (e: RuntimeException) {
                logger.warn("Default role ${youtrackEntity.roleName} update has not been replicated to Hub", e)
            }
        }

        // Second pass: the same role on the service whose uuid comes from the HubService bean.
        val hubService = ServiceLocator.getBean<HubService>()
        val hubDefaultRole = hubClient.accountsClient.serviceClient
            .getDefaultRolesClient(hubService.uuid)
            .getDefaultRolePage(null, null).defaultroles
            .firstOrNull { it.key == youtrackEntity.hubRoleKey.replace("youtrack-", "") }

        // If nothing matches, nothing is sent and no warning is logged.
        if (hubDefaultRole != null) {
            val serviceJson = ServiceJSON()
            val hubRole = youtrackEntity.toHubDefaultRoleDto()
            // The DTO is built without an id, so the id of the matched Hub role is copied in.
            hubRole.id = hubDefaultRole.id
            serviceJson.defaultRoles = setOf(hubRole)
            try {
                hubClient.accountsClient.serviceClient.updateService(hubService.uuid, serviceJson)
            } catch (e: RuntimeException) {
                logger.warn("Default role ${youtrackEntity.roleName} update has not been replicated to Hub", e)
            }
        }
    }

    override fun remove(youtrackEntity: DefaultRole) {
        throw UnsupportedOperationException("Default role cannot be removed")
    }

    /**
     * Permissions become PermissionJSON objects that carry only their Hub uuid.
     */
    private fun DefaultRole.toDto() = RoleJSON().apply {
        name = roleName
        description = this@toDto.description
        key = hubRoleKey
        isImmutable = this@toDto.isImmutable
        permissions = this@toDto.permissions.map {
            PermissionJSON().apply { this.id = it.getHubUuid() }
        }
    }

    // Carries only the permissions; the caller sets the id of the matching Hub role
    private fun DefaultRole.toHubDefaultRoleDto() = RoleJSON().apply {
        permissions = this@toHubDefaultRoleDto.permissions.map {
            PermissionJSON().apply { this.id = it.getHubUuid() }
        }
    }

    /**
     * A new client is built on every access; if serviceId is null, the !! throws.
     */
    private val client: ServiceClient.DefaultRoleClient
        get() = hubClient.accountsClient.serviceClient.getDefaultRolesClient(ringSettings.serviceId!!)

    companion object : KLogging()
}
