/*
 * Keeps Hub in step with YouTrack project entities. On add it exports the project, invalidates the
 * Hub UUID cache and copies back any icon Hub holds for it. On update it pushes changes and
 * detaches the project from its former organization once that link is cleared. On removal it
 * deletes the Hub copy unless the config is read-only. areChangesInterestingForHub names the
 * project fields whose changes count for Hub.
 */
package jetbrains.youtrack.ring.listeners.db

import java.io.ByteArrayInputStream

import jetbrains.jetpass.client.accounts.Partial
import jetbrains.jetpass.client.accounts.ProjectClient
import jetbrains.jetpass.core.image.DataURI
import jetbrains.youtrack.api.ring.ringDataStore
import jetbrains.youtrack.core.persistent.XdPersistentFile
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.config.ringConfig
import jetbrains.youtrack.persistent.icon
import jetbrains.youtrack.persistent.scheduledForRemoval
import jetbrains.youtrack.ring.client.hubClient
import jetbrains.youtrack.ring.client.ringApi
import jetbrains.youtrack.ring.export.hubAdapterFactory
import jetbrains.youtrack.ring.hubUuid
import jetbrains.youtrack.ring.cache.HubUuidCache
import jetbrains.youtrack.spring.runtime.ServiceLocator

import kotlinx.dnq.util.hasChanges

import mu.KLogging

class ProjectEntityListener : HubReplicatingEntityAdapter<XdProject>() {
    override fun added(added: XdProject) {
        val exportResult = hubAdapterFactory.projectAdapter.export(added)
        // The cache is invalidated before the Hub query below, whether or not the export reported
        // an error.
        ServiceLocator.getBean<HubUuidCache>().invalidate()
        if (!exportResult.hasError) {
            hubClient.accountsClient.projectClient
                .getProjectPage(ProjectClient.filter().apply {
                    // Hub projects are matched by the resource UUID. Each match with an icon
                    // overwrites added.icon, so with several matches the last one wins.
                    query("resource: ${added.hubUuid}")
                }, Partial.project(Partial.Project.ICON)).projects.forEach {
                    it.icon?.apply {
                        // The icon string is parsed as a data URI, and its bytes and MIME type
                        // become a new persistent file.
                        val dataURI = DataURI(this)
                        added.icon = XdPersistentFile.new {
                            content = ByteArrayInputStream(dataURI.content)
                            name = "project.img"
                            mimeType = dataURI.mimeType
                        }
                    }
                }
        }
    }

    override fun updated(old: XdProject, current: XdProject) {
        // Projects already scheduled for removal are not pushed to Hub.
        if (!old.scheduledForRemoval) {
            hubAdapterFactory.projectAdapter.update(current)
            // This runs only when the organization changed and is now null. If the project's Hub
            // id or the old organization's Hub UUID is missing, nothing is removed.
            if (old.hasChanges(XdProject::organization) && current.organization == null) {
                ringDataStore.getProjectRingId(current)?.let { project ->
                    old.organization?.hubUuid?.let { ringApi.organizationDAO.removeProject(it, project) }
                }
            }
        }
    }

    override fun removed(removed: XdProject) {
        // In read-only mode Hub is left untouched, but the cache below is still invalidated.
        if (!ringConfig.isReadOnly) {
            hubAdapterFactory.projectAdapter.remove(removed)
        }

        ServiceLocator.getBean<HubUuidCache>().invalidate()
    }

    override fun areChangesInterestingForHub(old: XdProject, current: XdProject): Boolean =
        old.hasChanges(XdProject::shortName) || old.hasChanges(XdProject::name) || old.hasChanges(XdProject::icon) ||
            old.hasChanges(XdProject::description) || old.hasChanges(XdProject::archived) ||
            old.hasChanges(XdProject::leader) || old.hasChanges(XdProject::organization) ||
            old.hasChanges(XdProject::restricted)

    companion object : KLogging()
}
