/*
 * Stores one message of an export log in the transient store, with a severity, text, timestamp and
 * an optional link to a quickfix. A caller runs the attached fix with applyQuickFix. When the fix
 * succeeds, the link is cleared and the message is marked INFO. A failed result leaves the message
 * unchanged, and a thrown exception is only logged.
 */
package jetbrains.youtrack.ring.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.ring.persistence.quickfix.XdHubMappingQuickFix
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdParent
import kotlinx.dnq.xdRequiredDateTimeProp
import kotlinx.dnq.xdRequiredStringProp

class XdExportMessage(entity: Entity) : XdEntity(entity) {

    companion object : XdNaturalEntityType<XdExportMessage>(
            "ExportMessage", TransientStoreContainer
    )

    var log: XdExportLog by xdParent(XdExportLog::messages)

    var severity by xdLink1(XdMessageSeverity)

    /**
     * Every severity other than INFO counts as an error, so a message stops being an error only
     * once it is set to INFO.
     */
    val isError: Boolean
        get() = XdMessageSeverity.INFO != severity

    /**
     * If the quickfix entity is deleted, this link is cleared and the message itself is kept.
     */
    var quickfix by xdLink0_1(XdHubMappingQuickFix, onTargetDelete = OnDeletePolicy.CLEAR)

    var message by xdRequiredStringProp()

    var timestamp by xdRequiredDateTimeProp()

    /**
     * A result with hasError set changes nothing and logs nothing. Exceptions are caught and
     * logged as warnings, so a failing fix never reaches the caller.
     */
    fun applyQuickFix() {
        quickfix?.let {
            try {
                val result = it.apply()
                if (!result.hasError) {
                    // Clearing the link makes any later call do nothing, so the suffix is added
                    // only once.
                    quickfix = null
                    message += " (quickfix applied)"
                    severity = XdMessageSeverity.INFO
                    persistentLog.info(result.message)
                }
            } catch (e: Exception) {
                persistentLog.warn("Failed to apply quickfix: ${e.message}")
            }

        }
    }
}
