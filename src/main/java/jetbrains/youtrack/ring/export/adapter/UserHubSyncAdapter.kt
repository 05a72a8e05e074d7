/*
 * Exports YouTrack users to Hub and keeps each one tied to its Hub account through the stored
 * hubUuid. Adding builds a Hub DTO, creates the Hub user, stores the returned id and triggers a
 * sync. A 409 response leads to a lookup of the existing Hub user by login and linking to it,
 * while a 403 leads to one retry with the user banned. Updates resend the rebuilt DTO to the
 * stored id, bulk export ends by syncing the guest, and removal is refused.
 */
package jetbrains.youtrack.ring.export.adapter

import javax.ws.rs.WebApplicationException

import jetbrains.charisma.service.userService
import jetbrains.jetpass.client.Filter
import jetbrains.jetpass.client.accounts.UserClient
import jetbrains.jetpass.rest.dto.UserJSON
import jetbrains.youtrack.api.ring.HubExportResult
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.ring.client.hubClient
import jetbrains.youtrack.ring.client.ringApi
import jetbrains.youtrack.ring.export.FailureExportResult
import jetbrains.youtrack.ring.export.SuccessExportResult
import jetbrains.youtrack.ring.export.dto.HubDtoBuilder
import jetbrains.youtrack.ring.hubUuid
import jetbrains.youtrack.ring.hubUuidNotNull
import jetbrains.youtrack.ring.persistence.persistentLog
import jetbrains.youtrack.ring.sync.RingUser

import mu.KLogging

class UserHubSyncAdapter(dtoBuilder: HubDtoBuilder<in XdUser, out UserJSON>) : XdEntityHubSyncAdapter<XdUser>() {
    private val dtoBuilder: HubDtoBuilder<in XdUser, out UserJSON> = dtoBuilder

    private val userClient: UserClient
        get() = hubClient.accountsClient.userClient

    override fun add(youtrackEntity: XdUser): HubExportResult {
        // Holds the most recent failure so the final failure result can carry it.
        var exception: Exception? = null
        try {
            return doExport(youtrackEntity)
        } catch (e: WebApplicationException) {
            exception = e
            // If the login query finds no Hub user, control falls through to the failure result
            // with this 409 as its cause.
            if (e.response.status == 409) {
                val filter = Filter().query("login: ${youtrackEntity.login}")
                val userJson = userClient.getUserPage(filter, null).items.firstOrNull()
                if (userJson != null) {
                    return linkUserWithHub(youtrackEntity, userJson.id!!)
                }
            } else if (e.response.status == 403) {
                logger.warn("Got 403 from Hub on user export, will try once again with user ${youtrackEntity.login} banned")
                // The local flag is set before the retry, so the user stays banned even if the
                // retry fails.
                youtrackEntity.banned = true
                try {
                    return doExport(youtrackEntity)
                } catch (bannedException: Exception) {
                    exception = bannedException
                }
            }
        } catch (e: Exception) {
            exception = e
        }

        return FailureExportResult("Following user cannot be exported to hub: ${youtrackEntity.login}", exception)
    }

    /**
     * The hubUuid is stored and a sync triggered only after creation succeeds.
     */
    private fun doExport(user: XdUser): SuccessExportResult {
        val userJson = dtoBuilder.build(user)
        val result = retry { userClient.createUser(userJson, null).id }
        user.hubUuid = result
        ringApi.syncNow()
        return SuccessExportResult(result!!, "User ${user.login} exported into Hub")
    }

    fun linkUserWithHub(user: XdUser, ringId: String): HubExportResult {
        try {
            val ringUser = ringApi.userDAO.get(ringId)!!
            val hubBanned = ringUser.isBanned!!
            // Root users are banned only if both sides agree (Hub banned, local not → false),
            // while others are banned if either side is (same inputs → true).
            val banned = if (user.root) hubBanned && user.banned else hubBanned || user.banned
            user.banned = banned
            val userDto = dtoBuilder.build(user)
            userDto.isBanned = user.banned
            retry { ringApi.userDAO.update(ringId, userDto) }
        } catch (e: Exception) {
            persistentLog.warn("Got an error while linking user with Hub. His/her local data will be discarded.", e)
        }

        user.hubUuid = ringId
        return SuccessExportResult(ringId, "User ${user.login} linked with an existing Hub user")
    }

    override fun bulkExport(entities: Iterable<XdUser>) {
        super.bulkExport(entities)
        // Requires the guest user to already have a Hub id, since hubUuidNotNull is used.
        RingUser(userService.guest.hubUuidNotNull).resolveAndSync()
    }

    override fun update(youtrackEntity: XdUser) {
        try {
            userClient.updateUser(youtrackEntity.hubUuidNotNull, dtoBuilder.build(youtrackEntity))
        } catch (e: WebApplicationException) {
            // Other statuses are rethrown, and a failure of the banned retry also propagates to
            // the caller.
            if (e.response.status == 403) {
                logger.warn("Got 403 from Hub on user export, will try once again with user ${youtrackEntity.login} banned")
                youtrackEntity.banned = true
                userClient.updateUser(youtrackEntity.hubUuidNotNull, dtoBuilder.build(youtrackEntity))
            } else {
                throw e
            }
        }
    }

    override fun remove(youtrackEntity: XdUser) {
        throw UnsupportedOperationException("Hub users should be removed via Hub")
    }

    companion object : KLogging()
}
