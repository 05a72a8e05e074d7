/*
 * Backs ThreadLocalToggle with a per-thread Boolean: on sets it, off clears it, and isOn reads it.
 * Each thread starts with it off, because the initial value is false. A thread that turns it on
 * keeps it on until that same thread calls off.
 */
package jetbrains.youtrack.ring

import jetbrains.youtrack.api.application.ThreadLocalToggle

/**
 * Thread-local toggle that suspends Ring notifications for the current thread.
 */
object HubReplicatingMarker : ThreadLocalToggle {
    private val notificationsSuspended = ThreadLocal.withInitial { false }

    private fun suspendRingNotificationsForThread() = notificationsSuspended.set(true)

    private fun areRingNotificationsForThreadSuspended() = notificationsSuspended.get()

    private fun resumeRingNotificationsForThread() = notificationsSuspended.set(false)


    override fun isOn(): Boolean {
        return areRingNotificationsForThreadSuspended()
    }

    override fun on() {
        suspendRingNotificationsForThread()
    }

    override fun off() {
        resumeRingNotificationsForThread()
    }


}

/**
 * Hands callers the marker typed only as the toggle interface.
 */
val ringNotificationsForThreadSuspend: ThreadLocalToggle get() = HubReplicatingMarker
