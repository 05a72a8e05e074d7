/*
 * Pages through Hub users and copies each one's email-verified flag onto the matching local user.
 * The cursor counts Hub users already read, starting from 0. Each doAction call loads one page
 * with skip/top and returns the cursor advanced by the page size. Ring notifications stay
 * suspended for the thread while the page is written. Each run of 100 users gets its own
 * transaction, so a failure rolls back only that run.
 */
package jetbrains.youtrack.ring.refactoring

import java.util.concurrent.TimeUnit

import jetbrains.charisma.persistent.hubUuidResolver
import jetbrains.jetpass.client.Filter
import jetbrains.jetpass.client.accounts.Partial
import jetbrains.jetpass.rest.dto.UserJSON
import jetbrains.youtrack.core.flush
import jetbrains.youtrack.core.revert
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.refactoring.UserJobRecursiveRefactoring
import jetbrains.youtrack.ring.client.hubClient
import jetbrains.youtrack.ring.ringNotificationsForThreadSuspend

class RefactoringSyncEmailIsVerified : UserJobRecursiveRefactoring() {
    /**
     * Waits 5 minutes before the first run and 1 minute between later runs, unless the keys below
     * set other values.
     */
    override val defaultInitialDelay: Long get() = TimeUnit.MINUTES.toMillis(5)
    override val defaultRecursiveDelay: Long get() = TimeUnit.MINUTES.toMillis(1)

    override val keyNameInitialDelay: String get() = "jetbrains.youtrack.helpdesk.email.verified.refactoring.initialDelay"
    override val keyNameRecursiveDelay: String get() = "jetbrains.youtrack.helpdesk.email.verified.refactoring.recursiveDelay"
    override val keyNameBatchSize: String get() = "jetbrains.youtrack.helpdesk.email.verified.refactoring.batchSize"
    override val defaultBatchSize: Long get() = 10000L

    override fun initCursor(): Long = 0L

    /**
     * An empty page returns the cursor unchanged, and a page of 3500 users at cursor 10000 returns
     * 13500.
     */
    override fun doAction(cursor: Long, batchSize: Long): Long {
        // Turned off again in the finally block, so an exception cannot leave notifications
        // suspended.
        ringNotificationsForThreadSuspend.on()
        try {
            val skip = cursor.toInt()
            val page = loadPage(skip, batchSize)
            // A full page of 10000 users becomes 100 transactions of 100 users each.
            page.chunked(100).forEach { users ->
                transactional {
                    try {
                        users.forEach {
                            // Hub users with no local match resolve to null and are skipped. A
                            // missing profile or email counts as not verified.
                            hubUuidResolver.resolveUser(it.id!!)?.apply {
                                emailVerified = it.profile?.email?.isVerified ?: false
                            }
                        }
                        flush()
                    } catch (e: Exception) {
                        logger.warn("Failed to sync email-is-verified status Hub", e)
                        revert()
                    }
                }
            }
            return cursor + page.size
        } finally {
            ringNotificationsForThreadSuspend.off()
        }
    }
    /**
     * Asks Hub for only the user ID and the profile email's verified flag.
     */
    private fun loadPage(skip: Int, batchSize: Long): MutableCollection<UserJSON> =
            (hubClient.accountsClient.userClient
                    .getUserPage(Filter()
                            .skip(skip)
                            .top(batchSize.toInt()),
                            Partial.user(
                                    Partial.User.ID,
                                    Partial.User.PROFILE(Partial.Profile.EMAIL(Partial.Email.VERIFIED))
                            ))).users

}
