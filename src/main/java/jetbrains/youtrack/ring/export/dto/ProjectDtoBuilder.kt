/*
 * Converts a persistent project into two Hub DTO shapes: a generic resource record through build,
 * and a full project record through buildProject. Both only read the project, its related entities
 * and the ring settings' service id. The constructor flag affects only what buildProject sends for
 * a project that has no icon.
 */
package jetbrains.youtrack.ring.export.dto

import jetbrains.jetpass.rest.dto.OrganizationJSON
import jetbrains.jetpass.rest.dto.ProjectJSON
import jetbrains.jetpass.rest.dto.ProjectTypeJSON
import jetbrains.jetpass.rest.dto.ResourceJSON
import jetbrains.jetpass.rest.dto.ServiceJSON
import jetbrains.jetpass.rest.dto.UserJSON
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.persistent.icon
import jetbrains.youtrack.ring.hubUuid
import jetbrains.youtrack.ring.persistence.ringSettings

class ProjectDtoBuilder(private val pushNullIcon: Boolean) : HubDtoBuilder<XdProject, ResourceJSON> {

    override fun build(entity: XdProject): ResourceJSON {
        return ResourceJSON().also {
            it.key = entity.shortName
            it.name = entity.name
            it.service = ServiceJSON().also {
                it.id = ringSettings.serviceId
            }
            it.type = "youtrack-project"
            // The edit link is set only once the project has a Hub id; otherwise homeUrl stays
            // unset.
            if (entity.hubUuid != null) {
                it.homeUrl = "admin/editProject/${entity.hubUuid}"
            }
        }
    }

    fun buildProject(project: XdProject): ProjectJSON {
        val hubProject = ProjectJSON()
        val projectLead = UserJSON()
        projectLead.id = project.leader.hubUuid

        hubProject.key = project.shortName
        hubProject.name = project.name
        // For a project with no icon, the icon fields stay unset unless pushNullIcon is true, in
        // which case the DTO marks the default icon as in use.
        if (project.icon == null) {
            if (pushNullIcon) {
                hubProject.defaultIcon = true
                hubProject.iconUrl = ""
            }
        } else {
            hubProject.icon = project.icon?.dataUri
        }
        hubProject.description = project.description
        hubProject.archived = project.archived
        hubProject.restricted = project.restricted

        val organization = project.organization
        if (organization != null) {
            val organizationJSON = OrganizationJSON()
            organizationJSON.id = organization.hubUuid
            organizationJSON.name = organization.name
            hubProject.organization = organizationJSON
        }

        val projectType = ProjectTypeJSON()
        projectType.id = project.type.name
        hubProject.projectType = projectType

        // The owner is sent only for a leader who is not a guest and already has a Hub id, so a
        // guest or an unsynced leader leaves owner unset.
        if (!project.leader.isGuest && projectLead.id != null) {
            hubProject.owner = projectLead
        }

        return hubProject
    }
}
