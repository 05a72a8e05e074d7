/*
 * Base for cursor-driven widget conversion jobs. Its initial and repeat delays are both one minute
 * (60000 ms), and the cursor starts at 0. It shares a lazily created Jackson mapper and a helper
 * that retries I/O failures.
 */
package jetbrains.youtrack.ring.refactoring

import com.fasterxml.jackson.databind.ObjectMapper

import java.io.IOException

import jetbrains.youtrack.refactoring.UserJobRecursiveRefactoring

import mu.KLogging

abstract class WidgetConversionRefactoring : UserJobRecursiveRefactoring() {

    override val defaultInitialDelay: Long = DELAY
    override val defaultRecursiveDelay: Long = DELAY

    override fun initCursor(): Long = 0L

    /**
     * Built on first access and then reused by the subclass for every later call.
     */
    val mapper by lazy { ObjectMapper() }

    companion object : KLogging() {
        private const val DELAY = 60000L
    }

    // Retries the closure on I/O failures, pausing before each new attempt
    fun <T> retry(countdown: Int = 10, closure: () -> T): T = try {
        closure()
    } catch (e: Exception) {
        // Checks the cause as well, so an IOException wrapped in another exception is also
        // retried.
        if (e is IOException || e.cause is IOException) {
            // Sleeps 6 s before every further call, including the last one. With countdown 10 the
            // closure runs at most 12 times, and an exception from the twelfth call propagates.
            Thread.sleep(6000)
            if (countdown > 0) {
                logger.info("Exception: ${e.message}, retrying")
                retry(countdown - 1, closure)
            } else {
                closure()
            }
        } else {
            // Any other exception is rethrown at once, without a pause.
            throw e
        }
    }
}
