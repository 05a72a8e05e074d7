/*
 * Records a user whose Hub mapping should be redone; applying it clears the user's stored Hub id
 * and re-exports the user through the user adapter. That adapter is built with a new DTO builder
 * on each call, and the export's result is returned.
 */
package jetbrains.youtrack.ring.persistence.quickfix

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.ring.HubExportResult
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.ring.export.dto.ExportUserHubDtoBuilder
import jetbrains.youtrack.ring.export.hubAdapterFactory
import jetbrains.youtrack.ring.hubUuid
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.toList
import kotlinx.dnq.xdLink1

class XdUserMappingQuickFix(entity: Entity) : XdHubMappingQuickFix(entity) {

    companion object : XdNaturalEntityType<XdUserMappingQuickFix>("UserMappingQuickFix", TransientStoreContainer) {

        // Replaces any existing quick fix for the same user
        fun new(user: XdUser): XdUserMappingQuickFix {
            // Earlier fixes for this user are deleted first, so after the call only the new one
            // references the user.
            all().filter { it.user eq user }.toList().forEach { it.delete() }
            return new { this.user = user }
        }
    }

    /**
     * With CASCADE, deleting the user also deletes this fix.
     */
    var user: XdUser by xdLink1(XdUser, onTargetDelete = OnDeletePolicy.CASCADE)

    override fun apply(): HubExportResult {
        user.hubUuid = null
        return hubAdapterFactory.getUserAdapter(ExportUserHubDtoBuilder()).export(user)
    }

}
