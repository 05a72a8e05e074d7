/*
 * Applies each Hub user to local data inside one store session and tracks progress in a shared
 * counter, where a null count counts as zero. After every batchSize users it logs progress,
 * flushes and updates the job status. A final flush commits whatever is left after the last full
 * batch.
 */
package jetbrains.youtrack.ring.maintenance

import jetbrains.exodus.database.TransientStoreSession
import jetbrains.jetpass.rest.dto.UserJSON
import jetbrains.youtrack.core.flush
import jetbrains.youtrack.core.revert
import jetbrains.youtrack.ring.persistence.persistentLog
import jetbrains.youtrack.ring.sync.RingUser
import java.util.concurrent.atomic.AtomicReference

internal class SyncDataWithHubJobSyncUsersClosure(
    private val ringUsers: Collection<UserJSON>,
    private val count: AtomicReference<Int?>,
    private val batchSize: Int,
    private val total: Int,
    private val syncDataWithHubJob: SyncDataWithHubJob,
) : (TransientStoreSession) -> Unit {
  override operator fun invoke(it: TransientStoreSession) {
    ringUsers.forEach { user ->
      RingUser(user).resolveAndSyncWithLocale()
      // Starting from null, the first user sets the count to 1.
      count.set((count.get() ?: 0) + 1)
      // flush and report progress after every full batch
      if (count.get()!! % batchSize == 0) {
        SyncDataWithHubJob.logger.info("${count.get()} users out of $total synced with Hub")
        // A failed flush is reverted and logged, not rethrown, so the remaining users still sync.
        try {
          flush()
        } catch (e: Exception) {
          revert()
          persistentLog.warn("Can't sync user with Hub: ${e.message}", e)
        }
        syncDataWithHubJob.setStatus("${count.get()} users synced")
      }
    }
    try {
      flush()
    } catch (e: Exception) {
      revert()
      persistentLog.warn("Can't sync user with Hub: ${e.message}", e)
    }
    // Reports total even if some flushes failed.
    syncDataWithHubJob.setStatus("$total users synced")
  }
}
