/*
 * Converts a user group into a Hub group payload, copying name, description, auto-join flag and
 * icon, and attaching organizations and a guessed owning project. The project comes from up to
 * three searches over all projects, ending in one project's Hub id or the global project id.
 */
package jetbrains.youtrack.ring.export.dto

import jetbrains.jetpass.rest.dto.ProjectJSON
import jetbrains.jetpass.rest.dto.UserGroupJSON
import jetbrains.youtrack.api.ring.ringDataStore
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdProjectScope
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.persistent.getIcon
import jetbrains.youtrack.ring.impl.hubGlobalProjectUuid
import kotlinx.dnq.query.asIterable
import kotlinx.dnq.query.toList
import mu.KLogging

open class ExportGroupHubDtoBuilder : HubDtoBuilder<XdUserGroup, UserGroupJSON> {

    companion object : KLogging()

    override fun build(entity: XdUserGroup): UserGroupJSON {
        return UserGroupJSON().apply {
            name = entity.name
            description = entity.description
            autoJoin = entity.addNewUser
            val icon = entity.getIcon()
            iconUrl = icon?.dataUri
            project = guessProject(entity)
            organizations = UpdateGroupHubDtoBuilder.getOrganizationsJSON(entity)
        }
    }

    // Tries to find the single project the group belongs to: by project name in the group name,
    // then by project-scoped roles with deleting permissions, then by the short name prefix.
    // Falls back to the global project.
    private fun guessProject(group: XdUserGroup): ProjectJSON? {
        // The all-users group gets no project at all; every other group gets a project object.
        if (group.allUsersGroup) {
            return null
        }

        // This is a substring match: a project named "Web" matches the group "Web Developers" but
        // also "Webmasters".
        var projects = XdProject.all().toList().filter { group.name.contains(it.name) }

        // Zero or several matches discard the result, and the next search scans all projects again
        // rather than narrowing the previous list.
        if (projects.size != 1) {
            projects = XdProject.all().toList().filter {
                group.grantedRoles.asIterable().filter { userRole ->
                    (userRole.scope as? XdProjectScope)?.project == it
                }.any { xdUserRole ->
                    xdUserRole.role.permissions.contains(Permission.DELETE_NOT_OWN_COMMENT) ||
                            xdUserRole.role.permissions.contains(Permission.DELETE_ISSUE)
                }
            }
        }

        if (projects.size != 1) {
            projects = XdProject.all().toList().filter { group.name.startsWith(it.shortName) }
        }
        // Any count other than one, including two equally good candidates, falls back to the
        // global project id.
        return ProjectJSON().apply {
            if (projects.size == 1) {
                val hubProjectId = ringDataStore.getProjectRingId(projects.first())
                // A matched project with no stored Hub id also falls back to the global project,
                // with a warning.
                if (hubProjectId == null) {
                    logger.warn("Unexported project detected when exporting groups: " + projects.first().name)
                    id = hubGlobalProjectUuid
                } else {
                    id = hubProjectId
                }
            } else {
                id = hubGlobalProjectUuid
            }
        }
    }
}
