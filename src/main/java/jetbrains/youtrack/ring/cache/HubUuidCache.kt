/*
 * Keeps in-memory lookups between Hub identifiers and local projects, organizations and
 * permissions, filled only when invalidate runs while ringConfig.isEnabled. invalidate rebuilds
 * all three under the instance lock. The project and organization maps are built as fresh maps and
 * then swapped in through volatile fields, so a getter sees either the whole old map or the whole
 * new one. The permission map is filled in place. Until the first invalidate, every getter returns
 * null.
 */
package jetbrains.youtrack.ring.cache

import java.util.concurrent.ConcurrentHashMap

import jetbrains.jetpass.client.accounts.Partial
import jetbrains.jetpass.client.accounts.ProjectClient
import jetbrains.youtrack.config.ringConfig
import jetbrains.youtrack.core.annotations.LocalScoped
import jetbrains.youtrack.core.persistent.XdOrganization
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.ring.client.ringApi
import jetbrains.youtrack.ring.hubUuid

import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull

import mu.KLogging

import org.springframework.stereotype.Component

@Component
@LocalScoped
class HubUuidCache {
    /**
     * Keyed by Hub project id and replaced wholesale by calculateProjects; projectUuids below is
     * its reverse.
     */
    @Volatile
    private var uuidToYoutrackProjects = ConcurrentHashMap<String, XdProject>()
    @Volatile
    private var projectUuids = ConcurrentHashMap<XdProject, String>()
    /**
     * Not volatile and never replaced: calculatePermissions only puts into it, so an entry stays
     * even if its permission later loses its Hub mapping.
     */
    private val permissionIdCache = ConcurrentHashMap<Permission, String>()
    @Volatile
    private var uuidToYouTrackOrganization = ConcurrentHashMap<String, XdOrganization>()

    /**
     * The lock keeps two concurrent rebuilds from interleaving their map swaps.
     */
    @Synchronized
    fun invalidate() {
        // With Hub integration off nothing is rebuilt, and the maps keep whatever they held
        // before.
        if (ringConfig.isEnabled) {
            calculatePermissions()
            calculateProjects()
            calculateOrganizations()
        }
    }

    private fun calculatePermissions() {

        for (permission in Permission.values()) {
            val id = permission.hubUuid
            if (id != null) {
                permissionIdCache.put(permission, id)
            } else {
                logger.error("Permission $permission has no Hub mapping")
            }
        }
    }

    private fun calculateOrganizations() {
        // This local map shadows the field and is published only after the loop, so readers never
        // see it half filled.
        val uuidToYouTrackOrganization = ConcurrentHashMap<String, XdOrganization>()
        for (organization in XdOrganization.all().asSequence()) {
            val id: String? = organization.hubUuid
            if (id != null) {
                uuidToYouTrackOrganization.put(id, organization)
            } else {
                logger.error("Organization $organization has no Hub mapping")
            }
        }
        this.uuidToYouTrackOrganization = uuidToYouTrackOrganization
    }

    private fun calculateProjects() {
        val uuidToYoutrackProjects = ConcurrentHashMap<String, XdProject>()
        val projectUuids = ConcurrentHashMap<XdProject, String>()

        val ringApi = ringApi
        // top(Integer.MAX_VALUE) asks for every project in the single page fetched below.
        val projectFilter = ProjectClient.filter().archived(true).top(Integer.MAX_VALUE)
        // Limits the response to project ids and resource ids, the only fields read in the loop.
        val partial = Partial.project(
                Partial.Project.RESOURCES(Partial.Resource.ID),
                Partial.Project.ID
        )

        for (hubProject in ringApi.projectDAO.client.getProjectPage(projectFilter, partial).projects) {
            // A null resource list counts as empty. If several resources of one Hub project match
            // local projects, the last match wins in uuidToYoutrackProjects, while each matched
            // local project still maps back to that Hub id.
            for (resource in hubProject.resources ?: listOf()) {
                val youTrackProject = XdProject.all().filter { it.hubUuid eq resource.id }.firstOrNull()
                if (youTrackProject != null) {
                    uuidToYoutrackProjects.put(hubProject.id!!, youTrackProject)
                    projectUuids.put(youTrackProject, hubProject.id!!)
                }
            }
        }
        // These are two separate volatile writes, so a reader between them can see a new forward
        // map with the old reverse map.
        this.uuidToYoutrackProjects = uuidToYoutrackProjects
        this.projectUuids = projectUuids
    }

    fun getProject(projectUuid: String) = uuidToYoutrackProjects[projectUuid]

    fun getProjectId(project: XdProject) = projectUuids[project]

    fun getOrganization(orgUuid: String) = uuidToYouTrackOrganization[orgUuid]

    fun getPermissionId(permission: Permission) = permissionIdCache[permission]

    companion object : KLogging()
}
