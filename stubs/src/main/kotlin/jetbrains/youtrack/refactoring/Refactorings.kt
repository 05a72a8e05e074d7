// Stand-in for the host's refactoring framework: containers, batched migrations, applied marks kept in the store.
package jetbrains.youtrack.refactoring

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.core.flush
import jetbrains.youtrack.core.transactional
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.isNotEmpty
import kotlinx.dnq.query.toList
import kotlinx.dnq.xdRequiredStringProp
import mu.KLogging

open class RefactoringList(val order: Int = 0) {
    var refactorings: List<Refactoring> = emptyList()
}

open class RingContextRefactoringList(order: Int) : RefactoringList(order)

interface RefactoringContainer {
    val name: String
    val refactoringLists: List<RefactoringList>
}

abstract class UserJobRecursiveRefactoring : Refactoring() {
    abstract val defaultInitialDelay: Long
    abstract val defaultRecursiveDelay: Long
    open val keyNameInitialDelay: String get() = "${javaClass.name}.initialDelay"
    open val keyNameRecursiveDelay: String get() = "${javaClass.name}.recursiveDelay"
    open val keyNameBatchSize: String get() = "${javaClass.name}.batchSize"
    open val defaultBatchSize: Long get() = 100L

    abstract fun initCursor(): Long

    abstract fun doAction(cursor: Long, batchSize: Long): Long

    override fun apply() = RefactoringSupport.startRecursive(this)
}

class XdAppliedRefactoring(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdAppliedRefactoring>("AppliedRefactoring", TransientStoreContainer)

    var key by xdRequiredStringProp()
}

object RefactoringSupport : KLogging() {
    private val scheduler = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "refactorings").apply { isDaemon = true } }
    private val running = ConcurrentHashMap.newKeySet<String>()

    private val Refactoring.markKey: String get() = javaClass.name

    fun isApplied(r: Refactoring): Boolean = XdAppliedRefactoring.filter { it.key eq r.markKey }.isNotEmpty

    fun markApplied(r: Refactoring) {
        if (!isApplied(r)) XdAppliedRefactoring.new { key = r.markKey }
    }

    fun applyAll(container: RefactoringContainer) {
        logger.info("Applying refactorings of ${container.name}")
        for (list in container.refactoringLists.sortedBy { it.order }) {
            for (r in list.refactorings) {
                try {
                    transactional {
                        if (!isApplied(r) && r.shouldApply()) {
                            logger.info("Applying refactoring ${r.name}")
                            r.apply()
                        }
                    }
                } catch (e: Exception) {
                    logger.error("Refactoring ${r.name} failed", e)
                }
            }
        }
    }

    // Runs batches after the configured delays until the cursor stops moving, then marks the refactoring applied.
    fun startRecursive(r: UserJobRecursiveRefactoring) {
        if (!running.add(r.markKey)) return
        scheduler.schedule({ step(r, r.initCursor()) }, param(r.keyNameInitialDelay, r.defaultInitialDelay), TimeUnit.MILLISECONDS)
    }

    private fun step(r: UserJobRecursiveRefactoring, cursor: Long) {
        try {
            val next = r.doAction(cursor, param(r.keyNameBatchSize, r.defaultBatchSize))
            if (next != cursor) {
                scheduler.schedule({ step(r, next) }, param(r.keyNameRecursiveDelay, r.defaultRecursiveDelay), TimeUnit.MILLISECONDS)
                return
            }
            transactional { r.markApplied() }
            logger.info("Refactoring ${r.name} completed")
        } catch (e: Exception) {
            logger.error("Refactoring ${r.name} failed at cursor $cursor", e)
        }
        running.remove(r.markKey)
    }

    private fun param(key: String, default: Long) = System.getProperty(key)?.toLongOrNull() ?: default
}

fun <T> Iterable<T>.processInBatches(batchSize: Int = 100, action: (T) -> Unit) =
    chunked(batchSize).forEach { batch -> batch.forEach(action) }

@JvmName("processItemsInBatches")
fun <T> processInBatches(items: Iterable<T>, batchSize: Int = 100, action: (T) -> Unit) = items.processInBatches(batchSize, action)

// Entity batches are flushed one by one; the message gets the number of processed entities.
fun <T : XdEntity> XdQuery<T>.processInBatches(message: String = "Processed %d entities", batchSize: Int = 100, action: (T) -> Unit) {
    var done = 0
    toList().chunked(batchSize).forEach { batch ->
        batch.forEach(action)
        flush()
        done += batch.size
    }
    RefactoringSupport.logger.info(message.format(done))
}

@JvmName("processQueryInBatches")
fun <T : XdEntity> processInBatches(query: XdQuery<T>, message: String, batchSize: Int, action: (T) -> Unit) =
    query.processInBatches(message, batchSize, action)

fun <T : XdEntity> XdQuery<T>.processInBatchesReducingSequence(message: String = "Processed %d entities", batchSize: Int = 100, action: (T) -> Unit) =
    processInBatches(message, batchSize, action)

@JvmName("processQueryInBatchesReducingSequence")
fun <T : XdEntity> processInBatchesReducingSequence(query: XdQuery<T>, message: String, batchSize: Int, action: (T) -> Unit) =
    query.processInBatches(message, batchSize, action)
