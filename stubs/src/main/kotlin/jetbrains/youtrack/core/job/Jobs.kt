// Stand-in for the host's local jobs: job states, thread pools and processors running each job in a store session.
package jetbrains.youtrack.core.job

import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Future
import java.util.concurrent.FutureTask
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicInteger
import javax.annotation.PreDestroy
import jetbrains.youtrack.api.scheduling.maintenanceJobProcessor
import jetbrains.youtrack.core.configuration.IntParameter
import jetbrains.youtrack.core.transactional
import mu.KLogging

enum class JobState { NEW, PENDING, RUNNING, COMPLETED, FAILED }

abstract class LocalJob {
    open val name: String get() = javaClass.simpleName

    @Volatile
    var state: JobState = JobState.NEW
        internal set

    abstract fun execute()

    open fun start() = maintenanceJobProcessor.submit(this)

    fun reset() {
        state = JobState.NEW
    }
}

open class AbstractJobThreadPool(val name: String, maxPoolSize: IntParameter) {
    private val counter = AtomicInteger()
    internal val executor = maxPoolSize.get().coerceAtLeast(1).let { size ->
        ThreadPoolExecutor(size, size, 60, TimeUnit.SECONDS, LinkedBlockingQueue()) { r ->
            Thread(r, "$name-${counter.incrementAndGet()}").apply { isDaemon = true }
        }
    }

    @PreDestroy
    fun shutdown() {
        executor.shutdownNow()
    }
}

open class AbstractLocalJobProcessor<T : LocalJob>(private val threadPool: AbstractJobThreadPool) {
    private val running = ConcurrentHashMap.newKeySet<Future<*>>()

    fun submit(job: T) {
        check(job.state != JobState.PENDING && job.state != JobState.RUNNING) { "Job ${job.name} is already submitted" }
        job.state = JobState.PENDING
        lateinit var task: FutureTask<Unit>
        task = FutureTask {
            job.state = JobState.RUNNING
            try {
                transactional { job.execute() }
                job.state = JobState.COMPLETED
            } catch (e: Throwable) {
                job.state = JobState.FAILED
                logger.error("Job ${job.name} failed", e)
            } finally {
                running.remove(task)
            }
        }
        running.add(task)
        threadPool.executor.execute(task)
    }

    // Waits until every job submitted so far has finished, at most [duration].
    fun waitForAll(duration: Duration) {
        val deadline = System.nanoTime() + duration.toNanos()
        for (f in running.toList()) {
            try {
                f.get(maxOf(0, deadline - System.nanoTime()), TimeUnit.NANOSECONDS)
            } catch (e: TimeoutException) {
                return
            } catch (e: Exception) {
                // the failure is logged by the job itself
            }
        }
    }

    private companion object : KLogging()
}
