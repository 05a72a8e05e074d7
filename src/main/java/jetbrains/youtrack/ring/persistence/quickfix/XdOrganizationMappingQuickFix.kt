/*
 * Stores a pending fix that re-exports one organization to the hub. Creating one removes existing
 * fixes for that organization, and apply() nulls its hub UUID, then exports it through the
 * organization adapter, which unlike the group adapter takes no DTO builder.
 */
package jetbrains.youtrack.ring.persistence.quickfix

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.ring.HubExportResult
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.core.persistent.XdOrganization
import jetbrains.youtrack.ring.export.hubAdapterFactory
import jetbrains.youtrack.ring.hubUuid
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.toList
import kotlinx.dnq.xdLink1

class XdOrganizationMappingQuickFix(entity: Entity) : XdHubMappingQuickFix(entity) {
    companion object : XdNaturalEntityType<XdOrganizationMappingQuickFix>(storeContainer = TransientStoreContainer) {
        fun new(organization: XdOrganization) : XdOrganizationMappingQuickFix {
            // Matches are materialized before deletion, so this function keeps one fix per
            // organization.
            all().filter { it.organization eq organization }.toList().forEach {
                it.delete()
            }
            return XdOrganizationMappingQuickFix.new { this.organization = organization }
        }
    }

    /**
     * This is a required link, and removing the organization cascades to this fix.
     */
    var organization: XdOrganization by xdLink1(XdOrganization, onTargetDelete = OnDeletePolicy.CASCADE)

    override fun apply(): HubExportResult {
        // The UUID is nulled before export is called, and this order must hold.
        organization.hubUuid = null
        return hubAdapterFactory.getOrganizationAdapter().export(organization)
    }
}
