package jetbrains.youtrack.ring

import jetbrains.youtrack.api.application.ThreadLocalToggle

val ringNotificationsForThreadSuspend: ThreadLocalToggle get() = HubReplicatingMarker
