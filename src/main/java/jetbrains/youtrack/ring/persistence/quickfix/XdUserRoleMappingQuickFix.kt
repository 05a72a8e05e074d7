/*
 * Holds a quick fix, stored in the transient store, that resolves a role mapping by deleting one
 * assigned role. The companion's new keeps at most one quick fix per role. Because the role link
 * cascades on delete, apply() removing the role also removes this quick fix.
 */
package jetbrains.youtrack.ring.persistence.quickfix

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.ring.HubExportResult
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.core.persistent.user.XdAssignedRole
import jetbrains.youtrack.ring.export.SuccessExportResult
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.toList
import kotlinx.dnq.xdLink1

class XdUserRoleMappingQuickFix(entity: Entity) : XdHubMappingQuickFix(entity) {
    companion object : XdNaturalEntityType<XdUserRoleMappingQuickFix>("UserRoleMappingQuickFix", TransientStoreContainer) {
        // Replaces any existing quick fix for the same role
        fun new(role: XdAssignedRole): XdUserRoleMappingQuickFix {
            // Matches are collected with toList first, so each earlier quick fix for this role is
            // deleted outside the live query.
            all().filter { it.userRole.eq(role) }.toList().forEach { qf -> qf.delete() }
            return new { userRole = role }
        }
    }

    /**
     * Required link; with CASCADE, deleting the target role also deletes this quick fix entity.
     */
    var userRole by xdLink1(XdAssignedRole, onTargetDelete = OnDeletePolicy.CASCADE)

    override fun apply(): HubExportResult {
        userRole.delete()
        return SuccessExportResult("", "Excess role has been removed")
    }
}
