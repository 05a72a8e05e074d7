/*
 * Records a role whose Hub mapping should be redone; applying it clears the role's stored Hub id
 * and re-exports the role through the role adapter, returning that export's result. Fixes live in
 * the transient store and are tied to their role by a link.
 */
package jetbrains.youtrack.ring.persistence.quickfix

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.ring.HubExportResult
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.core.persistent.user.XdRole
import jetbrains.youtrack.ring.export.hubAdapterFactory
import jetbrains.youtrack.ring.hubUuid
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.toList
import kotlinx.dnq.xdLink1

class XdRoleMappingQuickFix(entity: Entity) : XdHubMappingQuickFix(entity) {

    companion object : XdNaturalEntityType<XdRoleMappingQuickFix>("RoleMappingQuickFix", TransientStoreContainer) {

        // Replaces any existing quick fix for the same role
        fun new(role: XdRole): XdRoleMappingQuickFix {
            // Earlier fixes for this role are deleted first, so after the call only the new one
            // references it.
            all().filter { it.role eq role }.toList().forEach { it.delete() }
            return new { this.role = role }
        }
    }

    /**
     * With CASCADE, deleting the role also deletes this fix.
     */
    var role: XdRole by xdLink1(XdRole, onTargetDelete = OnDeletePolicy.CASCADE)

    override fun apply(): HubExportResult {
        role.hubUuid = null
        return hubAdapterFactory.getRoleAdapter().export(role)
    }
}
