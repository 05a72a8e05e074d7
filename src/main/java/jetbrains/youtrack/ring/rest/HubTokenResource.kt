/*
 * Handles POST /token: it checks the Hub authorization header, then reports whether the current
 * user, or the guest user if nobody is logged in, is banned, as a JSON TokenResponse. For a
 * logged-in user with a Hub UUID, it first syncs that user's data from Hub. An existing
 * non-reporter user is synced by a background maintenance job; any other user is synced inside the
 * request. Any exception becomes a 403 with the exception text.
 */
package jetbrains.youtrack.ring.rest

import javax.ws.rs.HeaderParam
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.Produces
import javax.ws.rs.core.HttpHeaders
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.Response

import jetbrains.charisma.persistent.hubUuidResolver
import jetbrains.charisma.persistent.isReadonly
import jetbrains.charisma.service.userService
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Resource
import jetbrains.jetpass.api.authority.User
import jetbrains.youtrack.api.scheduling.maintenanceJobProcessor
import jetbrains.youtrack.core.flush
import jetbrains.youtrack.core.job.LocalJob
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserType
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.core.security.loggedInUserOrNull
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.ring.getHubUuid
import jetbrains.youtrack.ring.client.ringApi
import jetbrains.youtrack.ring.sync.RingUser
import jetbrains.youtrack.ring.sync.muteEverything

import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull

import mu.KLogging

import org.springframework.stereotype.Component

@Component
@Path("/token")
@Produces(MediaType.APPLICATION_JSON)
class HubTokenResource : Resource<Entity> {
    @POST
    fun postToken(@HeaderParam(HttpHeaders.AUTHORIZATION) authHeader: String?): Response {
        // Starts as OK with a success message; each branch below only overrides it on failure, ban
        // or guest login.
        val response = ResponseBuilder()
        try {
            // A null result means the header did not resolve to a Hub user, so nothing is synced.
            if (hubUuidResolver.resolveUserByAuthHeader(authHeader) == null) {
                response.message = "Hub token is missing or invalid"
                response.status = Response.Status.FORBIDDEN
            } else {
                if (loggedInUserOrNull != null && !loggedInUser.isGuest) {
                    val uuid = loggedInUser.getHubUuid()
                    // Users without a Hub UUID skip sync but still get the ban check.
                    if (uuid != null) {
                        syncUser(uuid)
                    }
                    if (loggedInUser.banned) {
                        response.banned()
                    }
                } else {
                    val user = userService.checkGuest()
                    if (user != null && user.banned) {
                        response.banned()
                    } else {
                        response.message = "Authenticated as guest user"
                    }
                }
            }
        } catch (e: Exception) {
            // Falls back to the exception class name when the message is null.
            response.message = e.message ?: e.javaClass.name
            response.status = Response.Status.FORBIDDEN
            logger.warn("Can't authorize user by Hub token", e)
        }
        return response.build()
    }

    private fun syncUser(uuid: String) {
        val user = XdUser.all().filter { it.getHubUuid() eq uuid }.firstOrNull()
        // A user not found locally, or one of type REPORTER, is synced within the request; any
        // other matching user is synced in the background.
        if (user != null && user.type != XdUserType.REPORTER) {
            syncUserAsyncStrategy(uuid)
        } else {
            syncUserSyncStrategy(uuid)
        }
    }

    private fun syncUserSyncStrategy(uuid: String) {
        muteEverything {
            val remoteUser: User? = ringApi.userDAO.get(uuid)

            // If Hub returns no user for this UUID, the sync object is built from the UUID alone.
            val sync = remoteUser?.let { RingUser(it) } ?: RingUser(uuid)
            // In read-only mode it only resolves or syncs a missing user and never flushes.
            if (isReadonly) {
                sync.resolveOrSyncIfMissing()
            } else {
                sync.resolveAndSync()
                flush()
            }
        }
    }

    private fun syncUserAsyncStrategy(uuid: String) {
        maintenanceJobProcessor.submit(object : LocalJob() {
            override fun execute() {
                try {
                    // The job runs apart from the request, so it opens its own transaction;
                    // failures are logged, not rethrown.
                    transactional { syncUserSyncStrategy(uuid) }
                } catch (t: Throwable) {
                    logger.warn("Unable to sync user data with Hub on login", t)
                }
            }
        })
    }

    class ResponseBuilder {
        var status: Response.Status = Response.Status.OK
        var message: String = "User sync has revealed no issues"

        fun build(): Response {
            return Response
                    .status(status)
                    .entity(TokenResponse(message, status == Response.Status.OK))
                    .build()
        }

        fun banned(): ResponseBuilder {
            status = Response.Status.FORBIDDEN
            message = "User is banned"
            return this
        }
    }

    /**
     * authenticated is true only when the status is OK.
     */
    data class TokenResponse(val message: String, val authenticated: Boolean)

    companion object : KLogging()
}
