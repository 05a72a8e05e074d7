/*
 * Base entity for hub-mapping fixes: each subclass links its target and performs the fix in
 * apply(), which returns the hub export result.
 */
package jetbrains.youtrack.ring.persistence.quickfix

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.ring.HubExportResult
import jetbrains.youtrack.core.TransientStoreContainer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType

abstract class XdHubMappingQuickFix(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdHubMappingQuickFix>(storeContainer = TransientStoreContainer)

    abstract fun apply() : HubExportResult
}
