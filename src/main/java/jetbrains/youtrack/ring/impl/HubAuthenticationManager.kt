/*
 * Authenticates a login context against the hub and returns the matching local user, or null when
 * login fails. It first requires the integration to be enabled. It then checks whether the
 * password is itself a permanent bearer token and, if so, resolves the user from it. Otherwise the
 * hub client logs in with the credentials and returns a user uuid, which is resolved to a local
 * user (synced if missing) with notifications, rule engine and issue listeners switched off, then
 * flushed. Login errors are logged and become null rather than being rethrown.
 */
package jetbrains.youtrack.ring.impl

import com.intellij.hub.auth.OAuthException
import com.intellij.hub.auth.oauth2.token.PermanentToken
import jetbrains.charisma.persistent.hubUuidResolver
import jetbrains.charisma.persistent.systemApplyEventMarker
import jetbrains.youtrack.api.application.ThreadLocalToggle
import jetbrains.youtrack.api.application.ruleEngineDisabled
import jetbrains.youtrack.api.application.runWith
import jetbrains.youtrack.api.events.eventIssueListenerDisabled
import jetbrains.youtrack.authentication.IAuthenticationManager
import jetbrains.youtrack.authentication.LoginContext
import jetbrains.youtrack.config.ringConfig
import jetbrains.youtrack.core.flush
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.ring.client.hubClient
import jetbrains.youtrack.ring.hubUuid
import jetbrains.youtrack.ring.ringNotificationsForThreadSuspend
import jetbrains.youtrack.ring.sync.RingUser
import mu.KLogging
import org.springframework.stereotype.Component

@Component("hubAuthenticationManager")
class HubAuthenticationManager : IAuthenticationManager {

    override fun authorize(context: LoginContext): XdUser? {

        assertRingIntegrationIsEnabled()

        // if client requests Basic auth header with permanent bearer token as basic authentication password
        // we parse it as a bearer authentication header
        if (PermanentToken.isPermanentTokenHeader("Bearer ${context.password}")) {
            try {
                // Both a found user and a null result return here; only an exception falls through
                // to the credential login below.
                return hubUuidResolver.resolveUserByAuthHeader("Bearer ${context.password}")?.user
            } catch (e: Exception) {
                logger.warn("Rest login attempt failed for user [${context.login}]", e.message)
                logger.debug("Full stack trace:", e)
            }
        }

        val uuid = try {
            hubClient.login(context)
        } catch (e: OAuthException) {
            val msg = "Rest login attempt failed: ${e.message}"
            // Wrong-credential errors log at info, and any other OAuth error logs at warn.
            if (msg.contains("Invalid resource owner credentials")) {
                logger.info(msg)
            } else {
                logger.warn(msg)
            }
            null
        } catch (t: Throwable) {
            logger.warn("Rest login attempt failed for user [${context.login}]", t)
            null
        }

        return uuid?.let {
            runWith(
                ringNotificationsForThreadSuspend,
                ruleEngineDisabled,
                systemApplyEventMarker,
                eventIssueListenerDisabled
            ) {
                // The flush writes out a user created by the sync before it is returned.
                RingUser(uuid).resolveOrSyncIfMissing().apply { flush() }
            }
        }
    }

    private fun assertRingIntegrationIsEnabled() {
        transactional {
            // error() throws IllegalStateException, which aborts authorize before any login
            // attempt.
            if (!ringConfig.isEnabled) {
                throw error("Ring integration is not active")
            }
        }
    }

    companion object : KLogging()
}
