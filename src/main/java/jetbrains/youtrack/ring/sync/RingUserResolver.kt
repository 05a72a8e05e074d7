/*
 * Maps an Authorization header or a Hub user id to a local XdUser. For a header, it extracts the
 * bearer token. It asks Hub who owns that token through an accounts client built on the stored
 * internal Hub URL. It then resolves that user locally or syncs it in, and flushes the result. A
 * missing token, a missing internal URL, a token Hub rejects or a user that cannot be resolved
 * each give null.
 */
package jetbrains.youtrack.ring.sync

import javax.ws.rs.WebApplicationException

import jetbrains.jetpass.api.authority.User
import jetbrains.youtrack.api.ring.HubUuidResolver
import jetbrains.youtrack.core.flush
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.ring.client.HubClientBuilderProvider
import jetbrains.youtrack.ring.persistence.ringSettings
import jetbrains.youtrack.spring.runtime.ServiceLocator

import mu.KLogging

import org.springframework.stereotype.Component

// Finds the local user for a Hub token or a Hub user id, importing the user from Hub when missing
@Component
class RingUserResolver {

    fun resolveByAuthHeader(header: String?): HubUuidResolver.ResolvedUser? {
        // Only a value that starts with "Bearer " (with the space, in any letter case) is used.
        // For example, " bearer abc " gives abc. "Basic abc", or "Bearer" on its own, gives null
        // and so a null result.
        val accessToken = header?.trim()?.takeIf { it.startsWith(BEARER, ignoreCase = true) }
                ?.substring(BEARER.length)?.trim()
        if (accessToken.isNullOrEmpty()) {
            return null
        }
        val remoteUser = fetchTokenOwner(accessToken) ?: return null
        // The lookup or sync runs inside muteEverything, and the user is flushed before it is
        // wrapped in ResolvedUser.
        val user = muteEverything {
            RingUser(remoteUser).resolveOrSyncIfMissing()?.apply { flush() }
        } ?: return null
        return HubUuidResolver.ResolvedUser(user)
    }

    /**
     * Unlike the header path, this uses resolveAndSync and adds no flush or muteEverything around
     * it.
     */
    fun resolve(hubUuid: String): XdUser? = RingUser(hubUuid).resolveAndSync()

    // Asks Hub whose token it is; null when Hub does not accept the token
    private fun fetchTokenOwner(accessToken: String): User? {
        // Without a stored internal Hub URL, no request is sent.
        val hubUrl = ringSettings.internalUrl ?: return null
        val provider = ServiceLocator.getBean("hubClientBuilderProvider") as HubClientBuilderProvider
        val userClient = provider.clientBuilder.build(hubUrl).getAccountsClient(accessToken).userClient
        return try {
            // Only a WebApplicationException, the JAX-RS error for a failed response, becomes
            // null; any other exception propagates to the caller.
            userClient.getUser("me", RingUser.SYNC_PARTIAL)
        } catch (e: WebApplicationException) {
            logger.debug("Hub has not accepted the token: ${e.message}")
            null
        }
    }

    companion object : KLogging() {
        private const val BEARER = "Bearer "
    }
}
