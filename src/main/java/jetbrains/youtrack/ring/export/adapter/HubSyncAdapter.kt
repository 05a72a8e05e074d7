/*
 * Serves as the base for adapters that push entities to Hub, where subclasses supply export.
 * BulkExport calls export once per entity in order, and the other hooks default to doing nothing
 * or reporting the entity as exported. Subclasses can wrap network calls in retry.
 */
package jetbrains.youtrack.ring.export.adapter

import java.io.IOException
import jetbrains.youtrack.api.ring.HubExportResult
import jetbrains.youtrack.ring.export.AlreadyExportedResult
import mu.KLogging

abstract class HubSyncAdapter<T> {

    open fun bulkExport(entities: Iterable<T>) {
        entities.forEach { export(it) }
    }

    abstract fun export(youtrackEntity: T): HubExportResult
    open fun add(youtrackEntity: T): HubExportResult = AlreadyExportedResult("")
    open fun update(youtrackEntity: T) {}
    open fun remove(youtrackEntity: T) {}
    open fun isExported(youtrackEntity: T): Boolean = true


    // Retries the closure on I/O failures, waiting between attempts
    protected fun <T> retry(countdown: Int = 10, closure: () -> T): T {
        return try {
            closure()
        } catch (e: Exception) {
            // Only an IOException, or an exception whose direct cause is one, is retried, and
            // anything else is rethrown at once.
            e.takeIf { it is IOException || it.cause is IOException } ?: throw e
            Thread.sleep(6000)

            // With the default countdown of 10, this makes up to 12 attempts and 11 waits of 6
            // seconds. The final attempt at countdown 0 is not caught, so its exception reaches
            // the caller.
            if (countdown > 0) {
                logger.info("ClientProtocolException: ${e.message}, retrying")
                retry(countdown - 1, closure)
            } else {
                closure()
            }
        }
    }

    companion object : KLogging() {
        const val HUB_ID = "\$\$hubId\$\$"
    }
}
