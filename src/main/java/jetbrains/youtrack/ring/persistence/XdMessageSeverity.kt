/*
 * Defines a persisted enumeration of three message severities, each an entity instance that also
 * carries a string property.
 */
package jetbrains.youtrack.ring.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import kotlinx.dnq.XdEnumEntity
import kotlinx.dnq.XdEnumEntityType
import kotlinx.dnq.enumField
import kotlinx.dnq.xdStringProp

class XdMessageSeverity(entity: Entity) : XdEnumEntity(entity) {
    /**
     * The companion names the entity type and binds it to the given store container.
     */
    companion object : XdEnumEntityType<XdMessageSeverity>(
            "MessageSeverity", TransientStoreContainer
    ) {
        val INFO by enumField { }
        val WARNING by enumField { }
        val ERROR by enumField { }
    }

    var type by xdStringProp()
}
