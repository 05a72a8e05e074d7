/*
 * Lets only one thread at a time run the import for a given key, while other threads wait for that
 * import and then look up its result. doImport claims a per-key latch in a shared concurrent map.
 * The claiming thread runs the spec, flushes, and opens the latch. Other threads wait up to 30
 * seconds, then flush or revert their session and call findAlreadyImported. Entries older than
 * five minutes are purged at the start of each call.
 */
package jetbrains.youtrack.ring.sync

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

import jetbrains.youtrack.core.flush
import jetbrains.youtrack.core.revert
import jetbrains.youtrack.core.annotations.LocalScoped
import jetbrains.youtrack.gaprest.transientEntityStore

import mu.KLogging

import org.springframework.stereotype.Service

@Service
@LocalScoped
class HubImportSynchronizer() {
    /**
     * Maps each key to its latch and its creation time in milliseconds; after a successful import
     * the opened latch stays here, so later callers for that key go straight to the lookup until
     * the entry is purged.
     */
    private val usersInCreation = ConcurrentHashMap<String, Pair<CountDownLatch, Long>>()
    /**
     * Five minutes, which is 300000 milliseconds.
     */
    private val CACHE_RECORD_TTL = TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES)

    fun <T> doImport(spec: ImportSpec<out T>): T {
        purgeExpiredCachedLocks()
        return if (getLock(spec.key)) {
            var imported = false
            try {
                spec.doImport().also { imported = true }
            } finally {
                flush()
                releaseLock(spec.key, imported)
            }
        } else {
            // flush if needed to be able to observe changes
            if (transientEntityStore.threadSession!!.hasChanges()) {
                flush()
            } else {
                revert()
            }
            // If the lookup returns null, for example when the 30-second wait timed out, this
            // throws NullPointerException.
            spec.findAlreadyImported()!!
        }
    }

    private fun getLock(uuid: String): Boolean {
        // putIfAbsent returns null only for the first caller of a key.
        val latch = usersInCreation.putIfAbsent(uuid, Pair(CountDownLatch(1), System.currentTimeMillis()))
        return if (latch == null) {
            // caller will be responsible for releasing the lock
            true
        } else {
            try {
                latch.first.await(30, TimeUnit.SECONDS)
            } catch (e: InterruptedException) {
                // restore interruption status
                Thread.currentThread().interrupt()
                logger.warn("Interrupted while waiting for Hub user to be synced", e)
            }
            false
        }
    }

    // a failed import leaves no lock behind, so that the next import of the key runs
    private fun releaseLock(uuid: String, imported: Boolean) {
        val lock = if (imported) usersInCreation[uuid] else usersInCreation.remove(uuid)
        // countDown wakes every thread waiting on this latch in getLock.
        lock?.first?.countDown()
    }

    private fun purgeExpiredCachedLocks() {
        val now = System.currentTimeMillis()
        for ((key, value) in usersInCreation) {
            val inCacheFrom = value.second
            // An entry stored 300001 milliseconds ago is removed.
            if (now - inCacheFrom > CACHE_RECORD_TTL) {
                usersInCreation.remove(key)
            }
        }
    }

    abstract class ImportSpec<out T>(val key: String) {
        abstract fun doImport(): T
        abstract fun findAlreadyImported(): T?
    }

    companion object : KLogging()
}
