/*
 * Mirrors a user's project pin onto that user's favorite projects in Hub. add applies the pin and
 * then delegates to the base adapter, update applies the entity's current pinned flag, and remove
 * always unpins. Each call looks up the project's Hub id in HubUuidCache.
 */
package jetbrains.youtrack.ring.export.adapter


import jetbrains.jetpass.client.accounts.UserClient
import jetbrains.jetpass.rest.dto.ProjectJSON
import jetbrains.youtrack.api.ring.HubExportResult
import jetbrains.youtrack.core.persistent.issue.XdProjectPin
import jetbrains.youtrack.ring.cache.HubUuidCache
import jetbrains.youtrack.ring.client.hubClient
import jetbrains.youtrack.ring.hubUuidNotNull
import jetbrains.youtrack.spring.runtime.ServiceLocator

open class PinnedProjectHubSyncAdapter : XdEntityHubSyncAdapter<XdProjectPin>() {

	private val userClient: UserClient get() = hubClient.accountsClient.userClient

	override fun add(youtrackEntity: XdProjectPin): HubExportResult {
		setPinned(youtrackEntity)
		return super.add(youtrackEntity)
	}

	override fun update(youtrackEntity: XdProjectPin) = setPinned(youtrackEntity)

	override fun remove(youtrackEntity: XdProjectPin) = setPinned(youtrackEntity, false)

	private fun setPinned(projectPin: XdProjectPin, pinned: Boolean = projectPin.pinned) {
		val favoriteProjectsClient = userClient.getFavoriteProjectsClient(projectPin.user.hubUuidNotNull)
		val hubUuidCache = ServiceLocator.getBean<HubUuidCache>()
		// If the project has no Hub id, nothing is sent to Hub.
		val projectId = hubUuidCache.getProjectId(projectPin.project) ?: return
		if (pinned) {
			// Only the id is set on the project sent to Hub.
			favoriteProjectsClient.addFavoriteProject(ProjectJSON().also { it.id = projectId }, null)
		} else {
			favoriteProjectsClient.removeFavoriteProject(projectId)
		}
	}
}
