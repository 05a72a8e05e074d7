/*
 * Deletes a Hub project, identified by a stored uuid, but only if it is not global and has no
 * resources. apply loads just the fields it needs, then either deletes the project or returns a
 * failure result. Any exception becomes a failure result rather than propagating.
 */
package jetbrains.youtrack.ring.persistence.quickfix

import jetbrains.charisma.main.isNotEmpty
import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.client.accounts.Partial
import jetbrains.youtrack.api.ring.HubExportResult
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.ring.client.hubClient
import jetbrains.youtrack.ring.export.FailureExportResult
import jetbrains.youtrack.ring.export.SuccessExportResult
import jetbrains.youtrack.ring.impl.hubGlobalProjectUuid
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdRequiredStringProp

class XdEmptyHubProjectQuickFix(entity: Entity) : XdHubMappingQuickFix(entity) {
    companion object : XdNaturalEntityType<XdEmptyHubProjectQuickFix>(storeContainer = TransientStoreContainer) {
        /**
         * Sets the required uuid at creation so apply knows which project to look up.
         */
        fun new(uuid: String): XdEmptyHubProjectQuickFix = new { this.uuid = uuid }
    }

    var uuid: String by xdRequiredStringProp()

    override fun apply(): HubExportResult {
        try {
            val client = hubClient.accountsClient.projectClient
            // A null project fails the !! here, and the catch below reports it as a failure.
            val project = client.getProject(uuid, Partial.project(Partial.Project.ID, Partial.Project.NAME, Partial.Project.GLOBAL, Partial.Project.RESOURCES()))!!

            // Only a non-global project without resources may be removed
            return if (project.isGlobal!! || project.resources?.isNotEmpty() == true) {
                FailureExportResult("Project ${project.name} ($uuid) is not empty and cannot be removed", IllegalStateException())
            } else {
                // The success result below is returned only if this call does not throw.
                client.deleteProject(uuid, hubGlobalProjectUuid)
                SuccessExportResult(uuid, "Empty project definition for ${project.name} ($uuid) has been removed from Hub. No YouTrack issues or configuration has been deleted.")
            }
        } catch (e: Exception) {
            return FailureExportResult("Failed to apply Hub resource location quickfix", e)
        }
    }
}
