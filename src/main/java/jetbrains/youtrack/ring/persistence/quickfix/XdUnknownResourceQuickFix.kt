/*
 * Records a Hub resource by id, with an optional key for display, and applying it deletes that
 * resource through the Hub accounts client. The outcome is returned as a success or failure export
 * result rather than thrown. Fixes are kept in the transient store. Creating one through the
 * companion factory first removes any earlier fix for the same id.
 */
package jetbrains.youtrack.ring.persistence.quickfix

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.ring.HubExportResult
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.ring.client.hubClient
import jetbrains.youtrack.ring.export.FailureExportResult
import jetbrains.youtrack.ring.export.SuccessExportResult
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.toList
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

class XdUnknownResourceQuickFix(entity: Entity) : XdHubMappingQuickFix(entity) {

    companion object : XdNaturalEntityType<XdUnknownResourceQuickFix>("UnknownResourceQuickFix", TransientStoreContainer) {

        // Replaces any existing quick fix for the same resource id
        fun new(resourceId: String, resourceKey: String?): XdUnknownResourceQuickFix {
            all().filter { it.resourceId eq resourceId }.toList().forEach { it.delete() }
            return new {
                this.resourceId = resourceId
                this.resourceKey = resourceKey
            }
        }
    }

    var resourceId: String by xdRequiredStringProp()
    /**
     * May be null; it is read only for the success message, where a null key is printed as the
     * text "null".
     */
    var resourceKey: String? by xdStringProp()

    override fun apply(): HubExportResult {
        return try {
            hubClient.accountsClient.resourceClient.deleteResource(resourceId)
            SuccessExportResult(resourceId, "Unknown Hub resource $resourceKey has been removed")
        } catch (e: Exception) {
            FailureExportResult("Failed to apply Hub resource quickfix", e)
        }
    }

}
