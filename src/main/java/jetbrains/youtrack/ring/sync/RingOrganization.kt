/*
 * Mirrors a Hub organization into a local XdOrganization entity. The wrapped remote Organization
 * is either passed in or fetched by uuid with only the SYNC_PARTIAL fields. resolveAndSync finds
 * or creates the local entity by hub uuid, copies the scalar fields onto it and rebuilds its
 * project set from cached project lookups. It returns null when there is no remote organization.
 */
package jetbrains.youtrack.ring.sync

import jetbrains.jetpass.api.security.Organization
import jetbrains.jetpass.client.FieldPartial
import jetbrains.jetpass.client.accounts.Partial
import jetbrains.youtrack.core.persistent.XdOrganization
import jetbrains.youtrack.ring.cache.HubUuidCache
import jetbrains.youtrack.ring.client.hubClient
import jetbrains.youtrack.ring.hubUuid
import jetbrains.youtrack.spring.runtime.ServiceLocator
import kotlinx.dnq.query.addAll
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import mu.KLogging

class RingOrganization(private val remoteOrganization: Organization?) {

    /**
     * Fetches from Hub at construction time, so building this object makes a remote call.
     */
    constructor(uuid: String) : this(
        hubClient.accountsClient.organizationClient.getOrganization(
            uuid,
            SYNC_PARTIAL
        )
    )

    companion object : KLogging() {
        // Projects carry only their ID, which is all the cache lookup needs.
        val SYNC_PARTIAL: FieldPartial<Partial.Organization> = FieldPartial(
            Partial.Organization.KEY,
            Partial.Organization.NAME,
            Partial.Organization.DESCRIPTION,
            Partial.Organization.ID,
            Partial.Organization.ICON_URL,
            Partial.Organization.PROJECTS(
                Partial.Project.ID
            )
        )
    }

    fun resolveAndSync() =
        remoteOrganization?.let { remoteOrganization ->
            val uuid = remoteOrganization.id
            val ytOrganization = XdOrganization.all().filter { it.hubUuid eq uuid }.firstOrNull() ?: XdOrganization.new()

            ytOrganization.hubUuid = remoteOrganization.id
            // The name falls back to the ID, e.g. "Organization abc".
            val name = remoteOrganization.name ?: "Organization ${remoteOrganization.id}"
            ytOrganization.name = name
            // Throws if both key and id are null.
            val key = remoteOrganization.key ?: remoteOrganization.id!!
            ytOrganization.key = key
            ytOrganization.description = remoteOrganization.description
            ytOrganization.iconUrl = remoteOrganization.iconUrl
            val remoteProjects = remoteOrganization.projects ?: emptyList()
            val hubUuidCache = ServiceLocator.getBean<HubUuidCache>()
            // Clearing first drops links to projects removed in Hub; projects missing from the
            // cache are skipped.
            ytOrganization.projects.clear()
            ytOrganization.projects.addAll(remoteProjects.mapNotNull {
                hubUuidCache.getProject(it.id!!)
            })

            ytOrganization
        }
}
