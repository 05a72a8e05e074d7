/*
 * Builds a diagnostic string that sets a YouTrack project name beside its Hub resource's project
 * name, each written as comma-separated byte values.
 */
package jetbrains.youtrack.ring.maintenance

import jetbrains.jetpass.rest.dto.ResourceJSON
import jetbrains.youtrack.core.persistent.issue.XdProject

// Describes both project names by their UTF-8 bytes
internal class HubMappingValidationJobValidateProjectsNameBytesClosure(private val project: XdProject, private val resource: ResourceJSON) : () -> Any? {
    override fun invoke(): Any? {
        val youTrackProjectName = project.name.toByteArray().joinToString()
        // This prints as null when the resource has no project.
        val hubProjectName = resource.project?.name?.toByteArray()?.joinToString()
        return "Project name = [$youTrackProjectName]Hub project name = [$hubProjectName]"
    }
}
