// Stand-in for the host's issue-event API: the thread toggle that mutes issue event listeners.
package jetbrains.youtrack.api.events

import jetbrains.youtrack.api.application.BasicThreadLocalToggle
import jetbrains.youtrack.api.application.ThreadLocalToggle

val eventIssueListenerDisabled: ThreadLocalToggle = BasicThreadLocalToggle()
