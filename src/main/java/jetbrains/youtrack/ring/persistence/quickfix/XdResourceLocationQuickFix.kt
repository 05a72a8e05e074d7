/*
 * Repairs where a YouTrack project's Hub resource sits, stored as a transient record that new
 * keeps unique per project by deleting older ones. apply looks up the Hub resource by the
 * project's stored Hub UUID. It then either moves the project under a Hub project found or created
 * by name, renames the Hub project, or reports the resource as missing. Any exception along the
 * way becomes a failure result.
 */
package jetbrains.youtrack.ring.persistence.quickfix

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.api.security.Resource
import jetbrains.jetpass.dao.api.NotUniqueFieldException
import jetbrains.jetpass.rest.dto.ProjectJSON
import jetbrains.youtrack.api.ring.HubExportResult
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.ring.getHubUuidNotNull
import jetbrains.youtrack.ring.client.ringApi
import jetbrains.youtrack.ring.export.FailureExportResult
import jetbrains.youtrack.ring.export.SuccessExportResult
import jetbrains.youtrack.ring.export.dto.ProjectDtoBuilder
import jetbrains.youtrack.ring.persistence.ringSettings

import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.toList
import kotlinx.dnq.xdLink1

class XdResourceLocationQuickFix(entity: Entity) : XdHubMappingQuickFix(entity) {
    companion object : XdNaturalEntityType<XdResourceLocationQuickFix>("ResourceLocationQuickFix", TransientStoreContainer) {
        fun new(project: XdProject): XdResourceLocationQuickFix {
            all().filter { it.project eq project }.toList().forEach { it.delete() }
            return new {
                this.project = project
            }
        }
    }

    override fun apply(): HubExportResult {
        return try {
            val hubUuid = project.getHubUuidNotNull()
            val resource = ringApi.resourceDAO.get(hubUuid)
            // Branches are tried in order and the first true one wins. A null resource skips the
            // first two branches, so it is moved if a Hub project has this name and otherwise
            // falls to else.
            when {
                resource?.project?.isGlobal == true -> {
                    // resource is in the global project, move the project
                    moveProject()
                }

                resource.hasYouTrackResourceSiblings(hubUuid) -> {
                    // resource's project already has another youtrack resource
                    // let's move the project to another youtrack resource's project
                    moveProject()
                }

                getProjectByName(project.name) != null -> {
                    // a Hub project with the same name exists, attach the resource to it
                    moveProject()
                }

                resource != null -> {
                    // rename the Hub project after the youtrack project
                    try {
                        val projectJSON = ProjectJSON()
                        projectJSON.name = project.name
                        // If the new name is already taken, the YouTrack project takes the Hub
                        // project's name instead, or keeps its own when that name is null.
                        ringApi.projectDAO.update(resource.project.id, projectJSON)
                    } catch (e: NotUniqueFieldException) {
                        // couldn't rename project, let's rename it in youtrack
                        project.name = resource.project?.name ?: project.name
                    }
                }

                else -> {
                    // Returning here leaves apply at once, so the success result is built only
                    // when another branch has completed.
                    return FailureExportResult(
                        "Failed to apply quickfix: resource not found",
                        IllegalStateException()
                    )
                }
            }
            SuccessExportResult(hubUuid, "Project ${project.name} has been moved to the corresponding Hub project")
        } catch (e: Exception) {
            FailureExportResult("Failed to apply Hub resource location quickfix", e)
        }
    }

    private fun Resource?.hasYouTrackResourceSiblings(
        targetId: String
    ): Boolean {
        // A null resource, project or resource list gives false.
        return this?.project?.resources?.any {
            it.service.id == ringSettings.serviceId && it.id != targetId
        } ?: false
    }

    private fun moveProject() {
        // Reuses the Hub project with the same name and copies its archived flag, or else creates
        // a new Hub project. Either way, the resource with the stored Hub UUID is then added to
        // it.
        val projectId = getProjectByName(project.name)?.let {
            project.archived = it.isArchived
            it.id
        } ?: ringApi.projectDAO.create(ProjectDtoBuilder(false).buildProject(project)).id

        ringApi.projectDAO.addResource(projectId, project.getHubUuidNotNull())
    }

    /**
     * Loads every Hub project on each call and returns the first with exactly this name, or null.
     */
    private fun getProjectByName(name: String?) = ringApi.projectDAO.getAllItems(true).find { p -> p.name == name }

    var project by xdLink1(XdProject, onTargetDelete = OnDeletePolicy.CASCADE)
}
