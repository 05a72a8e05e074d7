/*
 * Runs a block with Ring notifications for the thread, the rule engine and issue event listeners
 * switched off, under the system apply-event marker.
 */
package jetbrains.youtrack.ring.sync

import jetbrains.charisma.persistent.systemApplyEventMarker
import jetbrains.youtrack.api.application.ruleEngineDisabled
import jetbrains.youtrack.api.application.runWith
import jetbrains.youtrack.api.events.eventIssueListenerDisabled
import jetbrains.youtrack.ring.ringNotificationsForThreadSuspend

inline fun <R> muteEverything(crossinline block: () -> R): R {
    return runWith(
            ringNotificationsForThreadSuspend,
            ruleEngineDisabled,
            systemApplyEventMarker,
            eventIssueListenerDisabled
    ) { block() }
}
