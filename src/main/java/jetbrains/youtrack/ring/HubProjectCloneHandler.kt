/*
 * Copies a project's Hub team membership and role assignments onto the Hub project of its clone.
 * clone resolves both Hub project ids through HubUuidCache, fetches the source with
 * projectPartial, and fetches the target. It then runs cloneTeam before cloneRoles. Any exception
 * is logged as a warning and not rethrown, so a Hub failure does not stop the local clone, and
 * updates already sent to Hub are not undone.
 */
package jetbrains.youtrack.ring

import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.api.authority.UserGroup
import jetbrains.jetpass.api.security.Project
import jetbrains.jetpass.client.accounts.Partial
import jetbrains.jetpass.rest.dto.ProjectJSON
import jetbrains.jetpass.rest.dto.ProjectRoleJSON
import jetbrains.jetpass.rest.dto.ProjectTeamJSON
import jetbrains.jetpass.rest.dto.RoleJSON
import jetbrains.jetpass.rest.dto.UserGroupJSON
import jetbrains.jetpass.rest.dto.UserJSON
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.project.ProjectCloneHandler
import jetbrains.youtrack.ring.cache.HubUuidCache
import jetbrains.youtrack.ring.client.ringApi
import jetbrains.youtrack.ring.sync.RingTeam
import jetbrains.youtrack.spring.runtime.ServiceLocator

import mu.KLogging

import org.springframework.stereotype.Component

@Component
class HubProjectCloneHandler : ProjectCloneHandler {

    companion object : KLogging() {

        /**
         * Loads only the team's user and group ids and each project role's role and owner ids,
         * which are the only fields cloneTeam and cloneRoles read from the source.
         */
        val projectPartial: Partial<Partial.Project> = Partial.project(
                Partial.Project.TEAM(
                        Partial.ProjectTeam.OWN_USERS(Partial.User.ID),
                        Partial.ProjectTeam.GROUPS(Partial.UserGroup.ID)
                ),
                Partial.Project.PROJECT_ROLES(
                        Partial.ProjectRole.ROLE(Partial.Role.ID),
                        Partial.ProjectRole.OWNER(Partial.AuthorityHolder.ID)
                )
        )
    }

    override val prerequisites = ProjectCloneHandler.Prerequisites.FLUSH


    override fun clone(source: XdProject, target: XdProject) {

        // All Hub calls for one clone run inside a single audit log activity named after the
        // source project.
        ringAuditLog.withActivity("Cloning project ${source.name} (${source.shortName})") {

            try {
                val hubUuidCache = ServiceLocator.getBean<HubUuidCache>()
                val sourceUuid = hubUuidCache.getProjectId(source)
                val targetUuid = hubUuidCache.getProjectId(target)

                // If either project is absent in Hub, the let chain stops and nothing is copied. A
                // null source uuid throws instead, and the catch below handles it.
                ringApi.projectDAO.client.getProject(sourceUuid!!, projectPartial)?.let { sourceHubProject ->
                    ringApi.projectDAO.get(targetUuid)?.let { hubProjectClone ->
                        cloneTeam(sourceHubProject, hubProjectClone)
                        cloneRoles(sourceHubProject, hubProjectClone)
                    }
                }

             } catch (e: Exception) {
               logger.warn("Got an error while cloning a project in Hub", e)
            }

        }

    }

    fun cloneTeam(source: Project, target: Project) {
        val team = ProjectTeamJSON(target.team)
        // The union keeps the target's current members and drops entries equal to one already
        // present, and null lists count as empty. For example, source groups A, B and target
        // groups B, C give A, B, C.
        team.groups = (source.team.groups ?: emptyList()).union(target.team.groups ?: emptyList()).map { UserGroupJSON(it) }
        team.ownUsers = (source.team.ownUsers ?: emptyList()).union(target.team.ownUsers ?: emptyList()).map { UserJSON(it) }
        ringApi.projectTeamDAO.update(target.team.id, team)
        // After the Hub update, the target team is resolved and synced locally through RingTeam
        // using its Hub id.
        RingTeam(target.team.id).resolveAndSync()
    }

    fun cloneRoles(source: Project, target: Project) {
        (source.projectRoles ?: emptyList()).forEach { projectRole ->
            val newRole = ProjectRoleJSON()
            newRole.project = ProjectJSON(target)
            newRole.role = RoleJSON(projectRole.role)

            // Owners that are neither User nor UserGroup are skipped. For the others, the update
            // sends a DTO whose projectRoles holds only the new role on the target project.
            val owner = projectRole.owner
            when (owner) {
                is User -> {
                    val userJSON = UserJSON()
                    userJSON.projectRoles = listOf(newRole)
                    ringApi.userDAO.update(projectRole.owner.id, userJSON)
                }
                is UserGroup -> {
                    val userGroupJSON = UserGroupJSON()
                    userGroupJSON.projectRoles = listOf(newRole)
                    ringApi.userGroupDAO.update(projectRole.owner.id, userGroupJSON)
                }
            }
        }
    }
}
