/*
 * Runs a recurring local job that forwards queued Hub events. Before each run, shouldExecute
 * checks that the persistent environment is open and that Hub integration is enabled. Then execute
 * tests the connection and, if it succeeds, runs the event sync checker and drains the queue.
 * Other code queues work through addEvent from any thread. A handler stays queued until a run gets
 * past all of these checks.
 */
package jetbrains.youtrack.ring

import java.util.concurrent.ConcurrentLinkedQueue

import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.core.annotations.LocalScoped
import jetbrains.youtrack.core.persistent.persistentDataEnvironment
import jetbrains.youtrack.ring.client.hubClientFactory
import jetbrains.youtrack.ring.client.ringApi
import jetbrains.youtrack.ring.persistence.ringSettings
import jetbrains.youtrack.scheduling.LocalScheduling

import mu.KLogging

import org.quartz.builders.SimpleTriggerBuilder.simpleTriggerBuilder
import org.quartz.triggers.OperableTrigger
import org.slf4j.MDC
import org.springframework.stereotype.Component

@Component
@LocalScoped
class RemoteApiSyncService : LocalScheduling() {

    /**
     * A lock-free queue, so that producers can add handlers while the job drains it.
     */
    private val eventQueue = ConcurrentLinkedQueue<() -> Unit>()
    val pendingEventsCount: Int get() = eventQueue.size

    /**
     * The property gives the interval in seconds as a float: the default "3" yields 3000 ms, and
     * "0.5" yields 500 ms.
     */
    override fun createTrigger(): OperableTrigger =
            simpleTriggerBuilder()
                    .withIntervalInMilliseconds((System.getProperty("jetbrains.youtrack.hub.syncInterval", "3").toFloat() * 1000).toLong())
                    .build()

    override fun shouldExecute(): Boolean =
            when {
                // This check comes first because the settings lookup below opens a transaction.
                !persistentDataEnvironment.isOpen() -> {
                    logger.warn("Persistent environment has been closed, skipping Hub event sync")
                    false
                }
                !transactional { ringSettings.enabled } -> {
                    logger.info("Hub integration is disabled, skipping Hub event sync")
                    false
                }
                else -> true
            }

    override fun execute() {
        // Log lines from this run are tagged with a user name, which the finally block removes so
        // it does not remain on the pooled thread.
        MDC.put("username", "Hub Event Sync User")
        try {
            val testResult = hubClientFactory.testConnection()
            when (testResult.isSuccessful) {
                true -> {
                    logger.trace { "Starting Hub event sync @ ${Thread.currentThread().name}" }
                    syncEvents()
                }
                false -> logger.warn("Hub connection is broken: ${testResult.getMessage(false)}. Skipping Hub event sync.")
            }
        } catch (e: RuntimeException) {
            logger.error("Hub event sync job has failed", e)
        } finally {
            MDC.remove("username")
        }
    }

    private fun syncEvents() {
        ringApi.eventSyncChecker.run()
        var eventHandler: (() -> Unit)? = eventQueue.poll()
        logger.trace("Processing a total of ${eventQueue.size} pending Hub events")
        // The loop runs until poll returns null, so handlers added during the drain also run in
        // this pass. A handler that fails is logged and skipped, and the rest still run.
        while (eventHandler != null) {
            try {
                eventHandler.invoke()
            } catch (e: Exception) {
                logger.warn("Failed to process Hub event", e)
            }
            eventHandler = eventQueue.poll()
        }
    }

    /**
     * The handler does not run now. It runs on a later scheduled execution.
     */
    fun addEvent(handler: () -> Unit) {
        eventQueue += handler
    }

    companion object : KLogging()
}
