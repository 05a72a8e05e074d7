/*
 * Describes an export that was skipped: it reports no error, a fixed message, the given hub UUID
 * and no exception.
 */
package jetbrains.youtrack.ring.export

import jetbrains.youtrack.api.ring.HubExportResult

class AlreadyExportedResult(override val hubUuid: String) : HubExportResult {
    override val hasError = false
    override val message = "Already exported"
    val hubMessage: String? = null
    override val exception: Exception? = null
}
