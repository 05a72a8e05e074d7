/*
 * Copies each Hub user's two-factor authentication status into the matching local user, one page
 * per run, as a job scheduled by the base class with configurable delays and batch size. The
 * cursor is an offset into Hub's user list. doAction loads one page from that offset, updates the
 * users in transactions of 100, and returns the offset advanced by the number loaded. Ring
 * notifications are suspended for the thread for the whole pass.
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

open class RefactoringExport2FAUsersData : UserJobRecursiveRefactoring() {

    override val defaultInitialDelay: Long
        get() = TimeUnit.MINUTES.toMillis(5)

    override val defaultRecursiveDelay: Long
        get() = TimeUnit.MINUTES.toMillis(1)

    override val keyNameInitialDelay: String
        get() = "jetbrains.youtrack.2fa.refactoring.initialDelay"

    override val keyNameRecursiveDelay: String
        get() = "jetbrains.youtrack.2fa.refactoring.recursiveDelay"

    override val keyNameBatchSize: String
        get() = "jetbrains.youtrack.2fa.refactoring.batchSize"

    override val defaultBatchSize: Long
        get() = 10000

    /**
     * Offset 0 starts from the first user in Hub's list.
     */
    override fun initCursor(): Long {
        return 0
    }

    override fun doAction(cursor: Long, batchSize: Long): Long {
        ringNotificationsForThreadSuspend.on()
        try {
            val usersLoaded = loadPage(cursor.toInt(), batchSize)
            // A failure inside one chunk is logged and rolls back only that chunk of up to 100
            // users, while the other chunks still commit.
            usersLoaded.chunked(100).forEach { usersPart ->
                transactional {
                    try {
                        usersPart.forEach { user -> syncUser(user) }
                        flush()
                    } catch (e: Exception) {
                        logger.warn("Failed to sync 2fa status from Hub", e)
                        revert()
                    }

                }
            }

            // For example, cursor 20000 with 10000 users loaded returns 30000, and a shorter last
            // page advances by fewer.
            return cursor + usersLoaded.size
        } finally {
            // Runs in finally so notifications resume even if loading from Hub throws.
            ringNotificationsForThreadSuspend.off()
        }
    }

    private fun syncUser(userJson: UserJSON) {
        // Hub users with no matching local user are skipped without error.
        hubUuidResolver.resolveUser(userJson.id!!)?.let { user ->
            user.requireTwoFactorAuthentication = userJson.isRequiredTwoFactorAuthentication
            // Elvis binds tighter than ||, so a missing two-factor or WebAuthn part counts as
            // false, and either one being enabled sets the flag.
            user.hasTwoFactorAuthentication = userJson.twoFactorAuthentication?.isEnabled
                    ?: false || userJson.webauthnDevice?.isEnabled ?: false
        }
    }

    private fun loadPage(skip: Int, batchSize: Long): Collection<UserJSON> {
        val hubAccountsClient = hubClient.accountsClient
        // The partial fetches only the id and the three two-factor fields that syncUser reads.
        val userPage = hubAccountsClient.userClient.getUserPage(
                Filter().skip(skip).top(batchSize.toInt()),
                Partial.user(Partial.User.ID
                        , Partial.User.TWO_FACTOR_AUTHENTICATION(Partial.TwoFactorAuthentication.ENABLED)
                        , Partial.User.REQUIRED_TWO_FACTOR_AUTHENTICATION
                        , Partial.User.WEBAUTHN_DEVICE(Partial.WebauthnDevice.ENABLED)
                )
        )
        return userPage.users
    }


}
