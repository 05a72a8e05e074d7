/*
 * Keeps a transient record that links a YouTrack project to a Hub repair action, and new deletes
 * any earlier records for the same project first. apply clears the project's stored Hub UUID and
 * then exports the project again through the project adapter, returning that export's result.
 */
package jetbrains.youtrack.ring.persistence.quickfix

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.ring.HubExportResult
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.ring.setHubUuid
import jetbrains.youtrack.ring.export.hubAdapterFactory

import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.toList
import kotlinx.dnq.xdLink1

class XdProjectMappingQuickFix(entity: Entity) : XdHubMappingQuickFix(entity) {
    companion object : XdNaturalEntityType<XdProjectMappingQuickFix>("ProjectMappingQuickFix", TransientStoreContainer) {
        fun new(project: XdProject): XdProjectMappingQuickFix {
            all().filter { it.project eq project }.toList().forEach { it.delete() }
            return new {
                this.project = project
            }
        }
    }

    override fun apply() : HubExportResult {
        // Clearing the UUID first means the export runs with no existing Hub mapping for this
        // project.
        project.setHubUuid(null)
        return hubAdapterFactory.projectAdapter.export(project)
    }

    var project by xdLink1(XdProject, onTargetDelete = OnDeletePolicy.CASCADE)
}
