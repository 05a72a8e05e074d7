package jetbrains.youtrack.ring

import jetbrains.youtrack.core.annotations.LocalScoped

import mu.NamedKLogging

import org.slf4j.MDC
import org.springframework.stereotype.Component

/**
 * Represents audit logging service.
 */
@Component
@LocalScoped
class RingAuditLog {

    /**
     * Writes [message] to audit log.
     *
     * Make sure to avoid writing any sensitive data to audit logs!
     */
    fun log(message: String) {
        logger.info(message)
    }

    /**
     * Runs [action] with the currently performed [activity] stored in the MDC for audit logging.
     * Nested activities are joined with the outer ones using `" | "`.
     *
     * Make sure to avoid writing any sensitive data into [activity]!
     */
    fun withActivity(activity: String, action: () -> Unit) {
        val oldValue = MDC.get(ACTIVITY_MDC_KEY)
        if (oldValue == null) {
            MDC.put(ACTIVITY_MDC_KEY, activity)
        } else {
            MDC.put(ACTIVITY_MDC_KEY, "$activity | $oldValue")
        }
        try {
            action()
        } finally {
            if (oldValue == null) {
                MDC.remove(ACTIVITY_MDC_KEY)
            } else {
                MDC.put(ACTIVITY_MDC_KEY, oldValue)
            }
        }
    }

    companion object : NamedKLogging("jetbrains.youtrack.ring.audit") {
        /**
         * Key under which the current activity is stored in the MDC context.
         */
        private const val ACTIVITY_MDC_KEY = "ring.audit.activity"
    }
}
