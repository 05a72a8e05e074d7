/*
 * A local job that starts the remote API only when a Hub connection test succeeds.
 */
package jetbrains.youtrack.ring.client

import jetbrains.youtrack.core.job.LocalJob
import jetbrains.youtrack.core.transactionalReadonly
import mu.KLogging

public class RemoteApiAsyncInitJob : LocalJob() {
    public override fun execute() {
        try {
            // The connection test runs inside a read-only transaction. Only its success flag
            // leaves the block.
            val successfulConnection = transactionalReadonly<Boolean>() {
                hubClientFactory.testConnection().isSuccessful
            }
            if (successfulConnection) {
                ringApiFactory.initRemoteApi()
            } else {
                logger.info("Hub connection test failed, rescheduling API init job")
            }
        } catch (e: Exception) {
            logger.warn("Eager init for remote api init failed", e)
        }
    }

    companion object : KLogging()
}
