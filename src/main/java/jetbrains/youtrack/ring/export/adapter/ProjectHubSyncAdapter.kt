/*
 * Exports YouTrack projects to Hub, where each project becomes a Hub resource attached to a Hub
 * project. bulkExport reads the IDs of all Hub resources for this service once. It then updates
 * the projects whose hubUuid is among them and adds the rest. add creates or reuses a resource,
 * stores its ID on the project, and finds or creates a Hub project. It then maps and syncs that
 * project's team and attaches the resource to it. update and remove handle the resource and the
 * mapped Hub project separately, and never change or delete the Hub global project.
 */
package jetbrains.youtrack.ring.export.adapter

import javax.ws.rs.WebApplicationException

import jetbrains.jetpass.api.security.Project
import jetbrains.jetpass.client.Filter
import jetbrains.jetpass.client.accounts.Partial
import jetbrains.jetpass.client.accounts.ProjectClient
import jetbrains.jetpass.client.accounts.ResourceClient
import jetbrains.jetpass.dao.api.ItemNotFoundException
import jetbrains.jetpass.dao.api.NotUniqueFieldException
import jetbrains.jetpass.rest.dto.ResourceJSON
import jetbrains.youtrack.api.ring.HubExportResult
import jetbrains.youtrack.api.ring.ringDataStore
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.persistent.XdProjectExportSpec
import jetbrains.youtrack.ring.export.FailureExportResult
import jetbrains.youtrack.ring.export.SuccessExportResult
import jetbrains.youtrack.ring.export.dto.ProjectDtoBuilder
import jetbrains.youtrack.ring.sync.RingTeam
import jetbrains.youtrack.ring.client.hubClient
import jetbrains.youtrack.ring.client.ringApi
import jetbrains.youtrack.ring.hubUuid
import jetbrains.youtrack.ring.impl.hubGlobalProjectUuid
import jetbrains.youtrack.ring.persistence.persistentLog
import jetbrains.youtrack.ring.persistence.ringSettings

import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull

import mu.KLogging

class ProjectHubSyncAdapter(private val dtoBuilder: ProjectDtoBuilder) : XdEntityHubSyncAdapter<XdProject>() {

  /**
   * Read through hubClient on every access rather than cached at construction.
   */
  private val resourceClient: ResourceClient
    get() = hubClient.accountsClient.resourceClient

  private val projectClient: ProjectClient
    get() = hubClient.accountsClient.projectClient

  override fun bulkExport(entities: Iterable<XdProject>) {
    // The query limits the page to this service's resources, and the top limit of Int.MAX_VALUE
    // fetches them all in one page.
    val filter = Filter().apply {
      query("service: ${ringSettings.serviceId}")
      top(Int.MAX_VALUE)
    }

    // Only IDs are requested, since only membership is checked below.
    val resources = resourceClient.getResourcePage(filter, Partial.resource(Partial.Resource.ID))

    val resourceIds = resources.resources.map { it.id }

    entities.forEach { localProject: XdProject ->
      if (localProject.hubUuid in resourceIds) {
        try {
          update(localProject)
        } catch (e: WebApplicationException) {
          // Hub's response body is logged in place of the bare exception message.
          val response = e.response.readEntity(String::class.java)
          logger.warn(response, e)
          persistentLog.warn("Got error while exporting data into Hub: $response")
        } catch (e: Exception) {
          logger.warn("", e)
          persistentLog.warn("Got error while exporting data into Hub: ${e.message}")
        }
      } else {
        add(localProject)
      }
    }
  }

  override fun add(youtrackEntity: XdProject): HubExportResult {
    try {
      val hubResource = addResource(youtrackEntity)
      // The resource ID is stored before linking, so if linking fails later the project still
      // points at the created resource even though a failure result is returned.
      youtrackEntity.hubUuid = hubResource.id
      try {

        // Precedence is the project named in an export spec, then a key or name match, and only
        // then a new project; partialWithTeam makes the reply carry the team ID needed next.
        val hubProject = findProjectToLinkWith(youtrackEntity) ?: projectClient.createProject(dtoBuilder.buildProject(youtrackEntity), partialWithTeam)
        youtrackEntity.team.hubUuid = hubProject.team.id
        RingTeam(hubProject.team.id).resolveAndSync()
        retry {
          ringApi.projectDAO.addResource(hubProject.id, hubResource.id!!)
        }
      } catch (e: NotUniqueFieldException) {
        retry {
          ringApi.projectDAO.addResource(findProjectToLinkWith(youtrackEntity)!!.id, hubResource.id!!)
        }
      }
      return SuccessExportResult(hubResource.id!!, "${youtrackEntity.displayName} exported into Hub")
    } catch (e: Exception) {
      return FailureExportResult("The following project cannot be exported to Hub: ${youtrackEntity.displayName}", e)
    }
  }

  override fun update(youtrackEntity: XdProject) {
    youtrackEntity.hubUuid?.let { resourceId ->
      val resource = dtoBuilder.build(youtrackEntity).apply { id = resourceId }
      retry {
        ringApi.resourceDAO.update(resourceId, resource)
      }
    } ?: logger.warn("No associated Hub resource found for YouTrack project ${youtrackEntity.displayName}")


    // The global project is left alone, so only the resource is updated for projects mapped to it.
    ringDataStore.getProjectRingId(youtrackEntity)?.let { hubProject ->
      if (hubProject.isMutable()) {
        try {
          ringApi.projectDAO.update(hubProject, dtoBuilder.buildProject(youtrackEntity))
        } catch (e: NotUniqueFieldException) {
          logger.warn("Project ${youtrackEntity.displayName} has a name conflict")
          val newName = ringApi.projectDAO.get(hubProject).name
          youtrackEntity.name = newName
        }
      }
    } ?: logger.warn("Project ${youtrackEntity.displayName} has invalid or missing Hub mappings, skipping update")

  }

  override fun remove(youtrackEntity: XdProject) {
    ringDataStore.getProjectRingId(youtrackEntity)?.let {
      if (it.isMutable()) {
        // The mapped Hub project is deleted before the resource.
        projectClient.deleteProject(it, null)
      }
    } ?: logger.warn("Project ${youtrackEntity.displayName} has invalid or missing Hub mappings, unable to delete it in Hub")

    youtrackEntity.hubUuid?.let { resourceId ->
      try {
        ringApi.resourceDAO.delete(resourceId)
      } catch (e: ItemNotFoundException) {
        logger.info("Skipping resource $resourceId removal. Resource doesn't exist in Hub.")
      }
    } ?: logger.warn("No associated Hub resource found for YouTrack project ${youtrackEntity.displayName}")
  }

  /**
   * True for every Hub project ID except the global project's.
   */
  private fun String.isMutable() = hubGlobalProjectUuid != this

  private fun addResource(localProject: XdProject): ResourceJSON {
    val localResource = dtoBuilder.build(localProject)
    return try {
      retry {
        resourceClient.createResource(localResource, null)
      }.also { hubResource ->
        logger.info("Project ${localProject.displayName} exported as Hub resource '${hubResource.name}' with UUID ${hubResource.id}")
      }
    } catch (e: WebApplicationException) {
      logger.warn("Hub resource export failed: ${e.response.readEntity(String::class.java)}")
      // On a conflict the resource already exists in Hub, so link with it instead
      when (e.response.status) {
        409 -> findResourceToLinkWith(localResource)
        else -> throw e
      }
    }
  }

  private fun findResourceToLinkWith(localProject: ResourceJSON): ResourceJSON {
    // Looks up by exact name first, then falls back to a key query and takes the first hit.
    return resourceClient.getResourceByName(localProject.name!!, null) ?: run {

      val resources = resourceClient.getResourcePage(
          Filter().query("key: {${localProject.key}}"), null
      ).items
      if (resources.isEmpty())
        throw IllegalStateException("Resource ${localProject.name} can't be exported into Hub: conflict has been detected and there's nothing suitable to link with")
      else
        resources.first()
    }
  }

  fun findProjectToLinkWith(localProject: XdProject): Project? {
    // A matching export spec names the Hub project this project's resource should go into.
    val projectExportSpec = XdProjectExportSpec.filter { it.localProject eq  localProject }.firstOrNull()
    if (projectExportSpec != null) {

      projectClient.getProject(projectExportSpec.hubProjectToExportResourceInto, partialWithTeam)?.let {
        // The spec is used up (deleted) only when its project exists; otherwise the key or name
        // search below runs.
        projectExportSpec.delete()
        return it
      }
      logger.warn("Failed to add resource ${localProject.displayName} to a project ${projectExportSpec.hubProjectToExportResourceInto}. Desired project does not seem to exist in Hub")
    }
    val filter = ProjectClient.filter().apply {
      top(Int.MAX_VALUE)
      // Archived projects are included, so an archived Hub project can still be linked.
      archived(true)
    }
    return retry(5) {
      // Key is compared with shortName and name with name, both ignoring case; the first project
      // in page order that matches is returned.
      projectClient.getProjectPage(filter, null).projects.firstOrNull { hubProject ->
        hubProject.key.equals(localProject.shortName, true) ||
            hubProject.name.equals(localProject.name, true)
      }
    }
  }

  companion object : KLogging() {
    /**
     * Requests the project ID, its team's ID and the icon.
     */
    private val partialWithTeam = Partial.project(
        Partial.Project.ID,
        Partial.Project.TEAM(Partial.ProjectTeam.ID),
        Partial.Project.ICON
    )
  }
}
