/*
 * Describes a Hub export that succeeded, with no error or exception, and logs its message at info
 * level as soon as it is created.
 */
package jetbrains.youtrack.ring.export

import jetbrains.youtrack.api.ring.HubExportResult

import mu.KLogging

class SuccessExportResult(override val hubUuid: String, override val message: String) : HubExportResult {
    override val hasError: Boolean = false
    val hubMessage: String? = null
    override val exception: Exception? = null

    companion object : KLogging()

    init {
        logger.info(message)
    }
}
