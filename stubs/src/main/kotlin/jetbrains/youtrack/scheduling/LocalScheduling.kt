// Stand-in for the host's scheduled tasks: execute() runs in a store session at the trigger's interval.
package jetbrains.youtrack.scheduling

import java.util.Date
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import javax.annotation.PreDestroy
import jetbrains.youtrack.core.transactional
import mu.KLogging
import org.quartz.triggers.OperableTrigger
import org.quartz.triggers.SimpleTrigger

abstract class LocalScheduling {
    @Volatile
    private var executor: ScheduledExecutorService? = null

    abstract fun createTrigger(): OperableTrigger

    open fun shouldExecute(): Boolean = true

    abstract fun execute()

    @Synchronized
    fun start() {
        if (executor != null) return
        executor = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, javaClass.simpleName).apply { isDaemon = true } }
        schedule(createTrigger())
    }

    @PreDestroy
    @Synchronized
    fun stop() {
        executor?.shutdownNow()
        executor = null
    }

    // A simple trigger repeats at its interval; any other trigger fires at its next computed fire time.
    private fun schedule(trigger: OperableTrigger) {
        val now = Date()
        // Only a SimpleTrigger's repeat interval is read, so the task recurs until stop(); the
        // trigger's start time, repeat count and end time are ignored here, while a Quartz
        // scheduler honours them.
        val delay = (trigger as? SimpleTrigger)?.repeatInterval?.takeIf { it > 0 }
            ?: trigger.getFireTimeAfter(now)?.let { it.time - now.time }
            ?: return
        executor?.takeUnless { it.isShutdown }?.schedule({ tick(trigger) }, delay, TimeUnit.MILLISECONDS)
    }

    private fun tick(trigger: OperableTrigger) {
        try {
            if (shouldExecute()) transactional { execute() }
        } catch (e: Throwable) {
            logger.error("Scheduled task ${javaClass.simpleName} failed", e)
        } finally {
            schedule(trigger)
        }
    }

    private companion object : KLogging()
}
