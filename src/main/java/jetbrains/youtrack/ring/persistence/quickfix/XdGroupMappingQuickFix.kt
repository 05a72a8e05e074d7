/*
 * Stores a pending fix that re-exports one user group to the hub. Creating one discards earlier
 * fixes for the same group, and apply() clears the group's hub UUID, then exports the group
 * through the group adapter and returns the result.
 */
package jetbrains.youtrack.ring.persistence.quickfix

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.ring.HubExportResult
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.ring.export.dto.ExportGroupHubDtoBuilder
import jetbrains.youtrack.ring.export.hubAdapterFactory
import jetbrains.youtrack.ring.hubUuid
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.toList
import kotlinx.dnq.xdLink1

class XdGroupMappingQuickFix(entity: Entity) : XdHubMappingQuickFix(entity) {
    companion object : XdNaturalEntityType<XdGroupMappingQuickFix>(storeContainer = TransientStoreContainer) {
        fun new(group: XdUserGroup): XdGroupMappingQuickFix {
            // The matches are collected into a list before deletion, so creating through this
            // function leaves at most one fix per group.
            all().filter { it.group eq group }.toList().forEach {
                it.delete()
            }
            return XdGroupMappingQuickFix.new { this.group = group }
        }
    }

    /**
     * This is a required link, and deleting the group deletes this fix too.
     */
    var group: XdUserGroup by xdLink1(XdUserGroup, onTargetDelete = OnDeletePolicy.CASCADE)

    override fun apply(): HubExportResult {
        // The UUID is cleared first, so the export runs with it null.
        group.hubUuid = null
        return hubAdapterFactory.getGroupAdapter(ExportGroupHubDtoBuilder()).export(group)
    }
}
