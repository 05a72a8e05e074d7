/*
 * Exports permissions to Hub in one bulk pass, and afterwards pushes updates only for permissions
 * whose key has the prefix checked by isYoutrackPermission. bulkExport maps the existing Hub
 * permissions of two services by key. It orders the input with topSort so that implied permissions
 * come first. It then links each permission to the Hub id it found, or creates the permission, and
 * stores the id in hubUuid. add, export and remove always throw.
 */
package jetbrains.youtrack.ring.export.adapter

import java.util.ArrayList

import jetbrains.charisma.main.size
import jetbrains.jetpass.client.Filter
import jetbrains.jetpass.client.accounts.Partial
import jetbrains.jetpass.client.accounts.PermissionClient
import jetbrains.jetpass.client.accounts.ServiceClient
import jetbrains.youtrack.api.ring.HubExportResult
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.ring.export.dto.PermissionHubDtoBuilder
import jetbrains.youtrack.ring.hubUuid
import jetbrains.youtrack.ring.hubUuidNotNull
import jetbrains.youtrack.ring.client.hubClient
import jetbrains.youtrack.ring.client.ringApi
import jetbrains.youtrack.ring.impl.hubServiceUuid
import jetbrains.youtrack.ring.persistence.persistentLog
import jetbrains.youtrack.ring.persistence.ringSettings

import mu.KLogging

class PermissionsHubSyncAdapter : HubSyncAdapter<Permission>() {
	private val dtoBuilder = PermissionHubDtoBuilder()

	override fun isExported(youtrackEntity: Permission) = youtrackEntity.hubUuid != null

	override fun bulkExport(entities: Iterable<Permission>) {
		val keyToUuid = mutableMapOf<String, String>()
		Filter().query("service: $hubServiceUuid or service: ${ringSettings.serviceId}").let { filter ->
			client.getPermissionPage(filter, null).items.forEach {
				keyToUuid[it.key] = it.id
			}
		}

		topSort(entities).forEach { permission ->
			try {
				val uuid = keyToUuid[permission.key]
				if (uuid == null) {
					// Permissions that are missing from Hub and lack the prefix are only logged,
					// not created, so their hubUuid stays null.
					if (!isYoutrackPermission(permission)) {
						logger.warn("Permission with the key '${permission.key}' not found in Hub, please consider upgrading it")
					} else {
						// Created through the service-scoped client, which asks Hub to return only
						// the id field.
						permission.hubUuid = retry { serviceScopedClient.addPermission(dtoBuilder.build(permission), Partial.permission(Partial.Permission.ID)).id }
					}
				} else {
					permission.hubUuid = uuid
					// Permissions without the prefix are linked to their Hub id, but their content
					// is never pushed.
					if (isYoutrackPermission(permission)) {
						retry { client.updatePermission(uuid, dtoBuilder.build(permission)) }
					}
				}
			} catch (e: Exception) {
				// A failure affects only this permission; the loop goes on with the next one.
				persistentLog.warn("The following permission cannot be exported to hub: ${permission.name()}", e)
			}
		}
	}

	override fun add(youtrackEntity: Permission): HubExportResult {
		throw UnsupportedOperationException("Dynamic permission creation is not supported")
	}

	override fun export(youtrackEntity: Permission): HubExportResult {
		throw UnsupportedOperationException("Dynamic permission creation is not supported")
	}

	override fun remove(youtrackEntity: Permission) {
		throw UnsupportedOperationException("Hub permission removal from YT side is not supported")
	}

	override fun update(youtrackEntity: Permission) {
		if (isYoutrackPermission(youtrackEntity)) {
			// Relies on hubUuid having been set beforehand, as bulkExport does.
			retry { ringApi.permissionDAO.update(youtrackEntity.hubUuidNotNull, dtoBuilder.build(youtrackEntity)) }
		}
	}

	private val serviceScopedClient: ServiceClient.PermissionClient
		get() = hubClient.accountsClient.serviceClient.getPermissionsClient(ringSettings.serviceId!!)

	private val client: PermissionClient get() = hubClient.accountsClient.permissionClient

	// Orders permissions so that every permission comes after all of its implied permissions
	private fun topSort(entities: Iterable<Permission>): Iterable<Permission> {
		val sorted = ArrayList<Permission>()
		while (sorted.size < entities.size) {
			// Each pass takes every unsorted permission whose implied permissions are all sorted
			// already; e.g. if A implies B and B implies nothing, pass one adds B and pass two
			// adds A.
			val currentIteration = entities.filter { !sorted.contains(it) && it.impliedPermissions.all { sorted.contains(it) } }
			sorted += currentIteration
			// An empty pass means no further progress is possible, so it throws instead of looping
			// forever.
			if (currentIteration.isEmpty()) throw IllegalStateException("Top sort for permissions failed, most likely implied permissions graph has a cycle")
		}
		return sorted
	}

	private fun isYoutrackPermission(permission: Permission) = permission.key.startsWith("JetBrains.YouTrack")

	companion object : KLogging()
}
