/*
 * Base class for hub listeners. Each added, removed or updated callback bumps the received counter
 * and queues work on the remote sync service, where wrap later runs the matching handle method.
 * Removal and update handling also runs with the rule engine disabled; addition handling does not.
 * wrap does nothing in a readonly environment. Otherwise it acts as the hub sync user, skips
 * events this service authored itself unless callOnOwnActions is set, and flushes after a
 * successful handler. Subclasses override only the handle methods, whose defaults just trace and
 * ignore the event.
 */
package jetbrains.youtrack.ring.listeners.hub

import jetbrains.charisma.persistent.isReadonly
import jetbrains.charisma.persistent.systemApplyEventMarker
import jetbrains.exodus.ExodusException
import jetbrains.jetpass.api.IdItem
import jetbrains.jetpass.api.event.Event
import jetbrains.jetpass.dao.api.Listener
import jetbrains.youtrack.api.application.ruleEngineDisabled
import jetbrains.youtrack.api.application.runWith
import jetbrains.youtrack.core.flush
import jetbrains.youtrack.core.revert
import jetbrains.youtrack.core.security.principalManager
import jetbrains.youtrack.ring.failedHubEventsCounter
import jetbrains.youtrack.ring.hubEventSyncUser
import jetbrains.youtrack.ring.ignoredHubEventsCounter
import jetbrains.youtrack.ring.persistence.ringSettings
import jetbrains.youtrack.ring.processedHubEventsCounter
import jetbrains.youtrack.ring.receivedHubEventsCounter
import jetbrains.youtrack.ring.remoteApiSyncService
import jetbrains.youtrack.ring.ringNotificationsForThreadSuspend
import mu.KLogging

/**
 * callOnOwnActions decides whether events whose author equals this service's own id are handled or
 * only counted as ignored.
 */
abstract class FilteringHubEventListener<T : IdItem>(internal val callOnOwnActions: Boolean) : Listener<T> {
    override fun added(event: Event) {
        receivedHubEventsCounter.incrementAndGet()
        remoteApiSyncService.addEvent {
            wrap({ handleAdded(event) }, event)
        }
    }

    override fun removed(event: Event) {
        receivedHubEventsCounter.incrementAndGet()
        remoteApiSyncService.addEvent {
            wrapSuppressBusinessRules({ handleRemoved(event) }, event)
        }
    }

    override fun updated(event: Event) {
        receivedHubEventsCounter.incrementAndGet()
        remoteApiSyncService.addEvent {
            wrapSuppressBusinessRules({ handleUpdated(event) }, event)
        }
    }

    private fun wrap(closure: () -> Unit, event: Event) {
        if (isReadonly()) {
            logger.trace("Ignoring Ring event about ${event.targetType}. Environment is readonly.")
            return
        }

        // Both markers stay active for the whole handler and flush, so the resulting changes are
        // tagged as applied from an event rather than as local edits.
        runWith(ringNotificationsForThreadSuspend, systemApplyEventMarker) {
            try {
                principalManager.setTemporaryServerPrincipal(hubEventSyncUser)
                // events caused by this service itself are skipped unless callOnOwnActions is set
                if (ringSettings.serviceId == event.author && !callOnOwnActions) {
                    ignoredHubEventsCounter.incrementAndGet()
                } else {
                    try {
                        logger.debug("Got ${event.targetType} ${event.type} event. Hub id: ${event.targetId}")
                        closure()
                        // The processed counter is bumped only after flush succeeds, so a failing
                        // flush counts as a failed event.
                        flush()
                        processedHubEventsCounter.incrementAndGet()
                    } catch (e: ExodusException) {
                        // Only storage exceptions revert pending changes before counting the
                        // failure; any other exception is counted and logged without a revert.
                        revert()
                        failedHubEventsCounter.incrementAndGet()
                        logger.error("Got exception while processing Ring event", e)
                    } catch (e: Exception) {
                        failedHubEventsCounter.incrementAndGet()
                        logger.error("Got exception while processing Ring event", e)
                    }
                }
            } finally {
                // Runs whether the event was ignored, handled or failed, so the temporary
                // principal never outlives one event.
                principalManager.unsetTemporaryServerPrincipal()
            }
        }
    }

    /**
     * Nests the rule-engine switch outside wrap's own markers, so it is already active when the
     * readonly check and the handler run.
     */
    private fun wrapSuppressBusinessRules(closure: () -> Unit, event: Event) {
        runWith(ruleEngineDisabled) {
            wrap(closure, event)
        }
    }

    protected open fun handleAdded(event: Event) {
        logger.trace("Ignoring Ring event about ${event.targetType} added")
    }

    protected open fun handleRemoved(event: Event) {
        logger.trace("Ignoring Ring event about ${event.targetType} removed")
    }

    protected open fun handleUpdated(event: Event) {
        logger.trace("Ignoring Ring event about ${event.targetType} updated")
    }

    companion object : KLogging()
}
