/*
 * A stored export message is exposed as a REST entity. Timestamp and message pass straight
 * through, while error and hasQuickFix are computed from the stored entity. Every write, whether
 * through quickFixApplied or updateFrom, ends in xdEntity.applyQuickFix().
 */
package jetbrains.youtrack.ring.rest

import jetbrains.charisma.main.entityDelegate
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.metadata.PropertyDelegate
import jetbrains.gap.resource.metadata.PropertyMetaData
import jetbrains.gap.resource.metadata.long
import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.core.security.security
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.ring.persistence.XdExportMessage

import kotlin.reflect.KProperty

open class HubExportMessage : DatabaseEntity() {
    override val xdEntity by entityDelegate<XdExportMessage>()
    val timestamp by long()
    val message by string()
    // derived from the database
    val error by readOnlyDelegate { xdEntity.isError }
    /**
     * This is true whenever a quickfix is attached, whether or not it has been applied.
     */
    val hasQuickFix by readOnlyDelegate { xdEntity.quickfix != null }
    // writable
    var quickFixApplied by object : PropertyDelegate<DatabaseEntity, Boolean>(PropertyMetaData("quickFixApplied", null)) {
        override fun getValue(thisRef: DatabaseEntity, property: KProperty<*>): Boolean =
                xdEntity.message.contains("(quickfix applied)")

        override fun setValue(thisRef: DatabaseEntity, property: KProperty<*>, value: Boolean) {
            xdEntity.applyQuickFix()
        }
    }

    /**
     * Reading and updating require different admin permissions.
     */
    override fun isAccessible() = security.hasPermission(loggedInUser, Permission.ADMIN_READ_APP)
    override fun canUpdate() = security.hasPermission(loggedInUser, Permission.ADMIN_UPDATE_APP)
    /**
     * The fields of the incoming entity are not read; any update only applies the quick fix.
     */
    override fun updateFrom(that: Entity) {
        xdEntity.applyQuickFix()
    }
}
