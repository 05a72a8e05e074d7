/*
 * Splits Hub projects that are shared by several local projects. It walks every non-global Hub
 * project and collects the local projects linked to its resources by hubUuid. When more than one
 * local project shares a Hub project, one of them keeps it and takes its name. Each of the others
 * loses its export specs, is exported again as a new Hub project, and gets the shared project's
 * roles, team and pinned favorites copied onto it. Any exception aborts the run before
 * markApplied, so the refactoring stays unapplied and only a warning is logged.
 */
package jetbrains.youtrack.ring.refactoring

import jetbrains.jetpass.api.security.Project
import jetbrains.jetpass.client.FieldPartial
import jetbrains.jetpass.client.accounts.Partial
import jetbrains.jetpass.rest.dto.ProjectJSON
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.issue.XdProjectPin
import jetbrains.youtrack.persistent.XdProjectExportSpec
import jetbrains.youtrack.refactoring.XdRefactoring
import jetbrains.youtrack.refactoring.processInBatches
import jetbrains.youtrack.refactoring.processInBatchesReducingSequence
import jetbrains.youtrack.ring.HubProjectCloneHandler
import jetbrains.youtrack.ring.client.hubClient
import jetbrains.youtrack.ring.client.ringApi
import jetbrains.youtrack.ring.export.adapter.ProjectHubSyncAdapter
import jetbrains.youtrack.ring.export.dto.ProjectDtoBuilder
import jetbrains.youtrack.spring.runtime.ServiceLocator
import jetbrains.youtrack.ring.hubUuid
import jetbrains.charisma.service.userService

import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull

import mu.KLogging

class RefactoringRemapProjects: XdRefactoring() {

    companion object: KLogging()

    /**
     * Fetched from ServiceLocator on every access rather than held in a field.
     */
    private val cloneHandler: HubProjectCloneHandler
        get() {
            return ServiceLocator.getBean<HubProjectCloneHandler>()
        }
    private val adapter = ProjectHubSyncAdapter(ProjectDtoBuilder(false))

    override fun apply() {
        try {
            ringApi.projectDAO.getAllItems(true).forEach {
                if (!it.isGlobal) {
                    // A null resource list counts as empty, and resources with no matching local
                    // project are dropped by mapNotNull.
                    val projectsInHubProject = (it.resources ?: emptyList()).mapNotNull { resource ->
                        XdProject.all().filter { project -> project.hubUuid eq resource.id }.firstOrNull()
                    }
                    // A single match means the Hub project is not shared, so nothing is split.
                    if (projectsInHubProject.size > 1) {
                        remapProjects(it, projectsInHubProject)
                    }
                }
            }
            markApplied()
        } catch (errorCloning: Exception) {
            logger.warn("Failed to remap Hub projects", errorCloning)
        }
    }

    private fun remapProjects(hubProject: Project, xdProjects: List<XdProject>) {
        // The project that stays is the one whose trimmed name equals the Hub name ignoring case,
        // or else the first in the list. For example, with Hub name "Core " and local projects
        // "core" and "Web", "core" stays and is renamed to "Core ".
        val projectWithRemappedName = xdProjects.find { it.name.trim().equals(hubProject.name.trim(), true) } ?: xdProjects.first()
        projectWithRemappedName.name = hubProject.name
        projectWithRemappedName.syncFavoriteProjects(hubProject)
        val projectsWithoutUpdate = xdProjects.minus(projectWithRemappedName)
        projectsWithoutUpdate.forEach { xdProject ->
            XdProjectExportSpec.all().filter { it.localProject eq xdProject }.processInBatchesReducingSequence { it.delete() }
            val exportResult = adapter.add(xdProject)
            // On export failure the hubUuid link is cleared, so the project is no longer tied to
            // the shared Hub project.
            if (exportResult.hasError) {
                logger.warn("Failed to remap project ${xdProject.name} from Hub resource to project", exportResult.exception)
                xdProject.hubUuid = null
            } else {
                logger.info("Extracting ${xdProject.name} into its own project")
                // Resolves the new resource to its Hub project and fetches only the IDs that
                // cloning roles and team needs. The !! turns a missing resource or project into an
                // exception that ends the whole apply.
                val newHubProject = hubClient.accountsClient
                    .resourceClient
                    .getResource(
                        exportResult.hubUuid!!,
                        Partial.resource(Partial.Resource.PROJECT(Partial.Project.ID)) as FieldPartial
                    )
                    ?.project
                    .let { hubClient.accountsClient.projectClient.getProject(it?.id!!, Partial.project(
                        Partial.Project.ID,
                        Partial.Project.PROJECT_ROLES(Partial.ProjectRole.ROLE(Partial.Role.ID)),
                        Partial.Project.TEAM(
                            Partial.ProjectTeam.ID,
                            Partial.ProjectTeam.OWN_USERS(Partial.User.ID),
                            Partial.ProjectTeam.GROUPS(Partial.UserGroup.ID)
                        )
                    ) as FieldPartial) }!!
                // Roles and team are copied from the shared Hub project to the newly created one.
                cloneHandler.cloneRoles(hubProject, newHubProject)
                cloneHandler.cloneTeam(hubProject, newHubProject)
                xdProject.syncFavoriteProjects(newHubProject)
            }
        }
    }

    /**
     * Adds the given Hub project as a Hub favorite for every non-guest user who pinned this local
     * project. Users without a hubUuid are skipped, and a failure for one pin is logged and does
     * not stop the batch.
     */
    private fun XdProject.syncFavoriteProjects(hubProject: Project) {
        val guest = userService.guest
        XdProjectPin
            .all()
            .filter { it.project eq this@syncFavoriteProjects }
            .filter { it.user ne guest }
            .filter { it.pinned eq true }
            .processInBatches {
                try {
                    it.user.hubUuid
                        ?.let { userUUID ->
                            hubClient.accountsClient.userClient.getFavoriteProjectsClient(userUUID)
                                .addFavoriteProject(ProjectJSON().apply { id = hubProject.id })
                        }
                } catch (favoriteProjectRemapFailed: Exception) {
                    logger.warn("Favorite project ${it.project.name} can't be set for user ${it.user.login}", favoriteProjectRemapFailed)
                }
            }
    }
}
