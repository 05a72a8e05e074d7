/*
 * Copies a Hub project's state onto the local project when Hub reports an update. The local
 * project is looked up in HubUuidCache by the event's target id. The event is ignored if no
 * project is found, or if it is removed or scheduled for removal.
 */
package jetbrains.youtrack.ring.listeners.hub

import java.io.ByteArrayInputStream

import jetbrains.jetpass.api.event.Event
import jetbrains.jetpass.api.security.Project
import jetbrains.jetpass.core.image.DataURI
import jetbrains.youtrack.core.persistent.XdPersistentFile
import jetbrains.youtrack.persistent.icon
import jetbrains.youtrack.persistent.scheduledForRemoval
import jetbrains.youtrack.ring.cache.HubUuidCache
import jetbrains.youtrack.ring.client.ringApi
import jetbrains.youtrack.spring.runtime.ServiceLocator

class ProjectHubEventListener : FilteringHubEventListener<Project>(true) {
    override fun handleUpdated(event: Event) {
        val hubProject = ringApi.projectDAO.get(event.targetId)
        val ytProject = ServiceLocator.getBean<HubUuidCache>().getProject(event.targetId) ?: return
        if (!ytProject.isRemoved && !ytProject.scheduledForRemoval) {
            ytProject.archived = hubProject!!.isArchived
            // The Hub icon is read as a data URI, and its bytes and MIME type become a new
            // persistent file named project.img. This replaces the project's icon on every update.
            val dataURI = DataURI(hubProject.icon)
            ytProject.icon = XdPersistentFile.new({
                content = ByteArrayInputStream(dataURI.content)
                name = "project.img"
                mimeType = dataURI.mimeType
            })
            ytProject.name = hubProject.name
            ytProject.description = hubProject.description
            ytProject.restricted = hubProject.isRestricted

            // Only non-global projects get their team renamed. For example, Hub project "Core"
            // yields the team name "Core Team".
            if (!hubProject.isGlobal) {
                ytProject.team.name = "${hubProject.name} Team"
            }
        }
    }
}
