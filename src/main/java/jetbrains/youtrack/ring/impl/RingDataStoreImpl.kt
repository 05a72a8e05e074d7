/*
 * Translates between YouTrack entities (permissions, users, groups, projects, organizations) and
 * their Hub identifiers, and fetches project icon URLs from Hub. Most identifiers are read
 * directly from the entity, while the project id and icon need a round trip: the project's
 * resource id is resolved through the Hub resource API to the Hub project that owns it. When Hub
 * is embedded, that project is wrapped so its icon URL loses scheme and host, leaving a
 * server-relative path.
 */
package jetbrains.youtrack.ring.impl

import java.net.URL
import java.util.Calendar

import jetbrains.jetpass.api.Alias
import jetbrains.jetpass.api.authority.ProjectTeam
import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.api.security.Organization
import jetbrains.jetpass.api.security.Project
import jetbrains.jetpass.api.security.ProjectHelpdeskSettings
import jetbrains.jetpass.api.security.ProjectRole
import jetbrains.jetpass.api.security.ProjectType
import jetbrains.jetpass.api.security.Resource
import jetbrains.youtrack.api.ring.RingDataStore
import jetbrains.youtrack.config.ringConfig
import jetbrains.youtrack.core.persistent.XdOrganization
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.ring.cache.HubUuidCache
import jetbrains.youtrack.ring.client.ringApi
import jetbrains.youtrack.ring.getHubUuid
import jetbrains.youtrack.spring.runtime.ServiceLocator

import mu.KLogging

import org.springframework.stereotype.Component

@Component("ringDataStore")
class RingDataStoreImpl : RingDataStore {

    /**
     * Supplies the logger used for the warnings below.
     */
    companion object : KLogging()

    override fun getPermissionRingId(permission: Permission): String? {
        return permission.getHubUuid()
    }

    override fun getUserRingId(user: XdUser): String? {
        return user.getHubUuid()
    }

    override fun getGroupRingId(userGroup: XdUserGroup): String? {
        return userGroup.getHubUuid()
    }

    override fun getProject(ringId: String): XdProject? {
        // The cache bean is looked up on every call rather than held in a field.
        return ServiceLocator.getBean<HubUuidCache>().getProject(ringId)
    }

    /**
     * Returns the id of the Hub project that owns this project's resource, which differs from the
     * resource id returned by getProjectResourceId.
     */
    override fun getProjectRingId(project: XdProject): String? {
        val hubProject = findHubProject(project)
        if (hubProject!= null && hubProject.id != null) {
            return hubProject.id
        }
        // Reached when there is no resource id, Hub has no such resource, the resource has no
        // project, or the project has no id.
        logger.warn("No valid Hub id found for project ${project.name}")
        return null
    }

    override fun getProjectResourceId(project: XdProject): String? {
        return project.getHubUuid()
    }

    override fun getProjectIconUrl(project: XdProject): String? {
        // The try also covers the decorator's URL parsing, so a missing or malformed icon URL ends
        // up in the catch and yields null.
        return try {
            val hubProject = findHubProject(project)
            hubProject?.iconUrl
        } catch (e: Exception) {
            logger.warn("Failed to load icon for project ${project.name}")
            null
        }
    }

    override fun getProjectDefaultIconUrl(project: XdProject): String {
        return ""
    }

    override fun getOrganizationRingId(organization: XdOrganization): String? {
        return organization.getHubUuid()
    }

    /**
     * Returns null at whichever step comes up empty: no resource id, no resource in Hub, or no
     * project on the resource.
     */
    private fun findHubProject(project: XdProject): Project? {
        return getProjectResourceId(project)?.let {
            val hubProject = ringApi.resourceDAO.get(it)?.project
            if (ringConfig.hasEmbeddedHub) hubProject?.let { ProjectDecorator(it) } else hubProject
        }
    }

    // With an embedded Hub the icon URL is reduced to its path and query
    private inner class ProjectDecorator(val project: Project): Project {
        /**
         * Every member except getIconUrl is passed straight through to the wrapped project.
         */
        override fun getIcon(): String? = project.icon

        override fun isDefaultIcon(): Boolean? = project.isDefaultIcon()

        override fun getIconUrl(): String {
            val iconUrl = URL(project.iconUrl)
            return iconUrl.query?.let { "${iconUrl.path}?$it" } ?: iconUrl.path
        }

        override fun getAliases(): Iterable<Alias>? = project.aliases
        override fun getKey(): String? = project.key
        override fun getOwner(): User? = project.owner
        override fun getCreationTime(): Calendar? = project.creationTime
        override fun getId(): String? = project.id
        override fun getName(): String? = project.name
        override fun getDescription(): String? = project.description
        override fun getOrganization(): Organization? = project.organization
        override fun getResources(): Iterable<Resource>? = project.resources
        override fun getTeam(): ProjectTeam? = project.team
        override fun getProjectRoles(): Iterable<ProjectRole>? = project.projectRoles
        override fun getTransitiveProjectRoles(): Iterable<ProjectRole>? = project.transitiveProjectRoles
        override fun getHelpdeskSettings(): ProjectHelpdeskSettings? = project.helpdeskSettings
        override fun getProjectType(): ProjectType? = project.projectType
        override fun getDashboard(): String? = project.dashboard
        override fun isMyFavorite(): Boolean? = project.isMyFavorite()
        override fun isArchived(): Boolean? = project.isArchived()
        override fun isGlobal(): Boolean? = project.isGlobal()
        override fun isRestricted(): Boolean? = project.isRestricted()
    }
}
