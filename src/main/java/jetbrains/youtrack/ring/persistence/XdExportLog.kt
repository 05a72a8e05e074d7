/*
 * Records export progress both in a logger and, for every level except debug, as child message
 * entities with a severity and timestamp. Each public method logs first, then delegates to add,
 * which creates the message and links it into messages. Only the throwable error overload can
 * attach a quick fix to the stored message.
 */
package jetbrains.youtrack.ring.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.ring.persistence.quickfix.XdHubMappingQuickFix
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.xdChildren0_N
import kotlinx.dnq.query.XdMutableQuery
import mu.KLogger
import mu.NamedKLogging
import org.joda.time.DateTime

class XdExportLog(entity: Entity) : XdEntity(entity) {

    companion object : XdNaturalEntityType<XdExportLog>("ExportLog", TransientStoreContainer) {
    }

    /**
     * The logger name comes from the runtime class.
     */
    val logger: KLogger = NamedKLogging(this::class.java.canonicalName).logger
    val messages: XdMutableQuery<XdExportMessage> by xdChildren0_N(XdExportMessage::log)

    /**
     * Debug output goes only to the logger, so no message entity is stored.
     */
    fun debug(message: String) {
        logger.debug(message)
    }

    fun info(message: String) {
        logger.info(message)
        add(message, XdMessageSeverity.INFO)
    }

    fun warn(message: String) {
        logger.warn(message)
        add(message, XdMessageSeverity.WARNING)
    }

    /**
     * The throwable reaches only the logger; the stored message keeps just the text.
     */
    fun warn(message: String, error: Throwable) {
        logger.warn(message, error)
        add(message, XdMessageSeverity.WARNING)
    }

    fun error(message: String) {
        logger.error(message)
        add(message, XdMessageSeverity.ERROR)
    }

    fun error(message: String, error: Throwable?, fix: XdHubMappingQuickFix? = null) {
        logger.error(message, error)
        add(message, XdMessageSeverity.ERROR).quickfix = fix
    }

    /**
     * Returns the linked message so callers such as error can set further fields on it.
     */
    private fun add(msg: String, severity: XdMessageSeverity): XdExportMessage {
        val message = XdExportMessage.new {
            this.severity = severity
            this.message = msg
            timestamp = DateTime.now()
        }
        messages.add(message)
        return message
    }

}
