/*
 * Mirrors local user changes into Hub: new users are exported, field changes are pushed through a
 * user adapter, a password change rewrites matching Hub login details, and groups the user left
 * are cleared on the Hub side. System and service users are excluded both when exporting and when
 * judging whether an update matters to Hub. Deleted users are not forwarded.
 */
package jetbrains.youtrack.ring.listeners.db

import javax.ws.rs.NotFoundException

import jetbrains.jetpass.auth.module.rest.client.json.LoginuserdetailsJSON
import jetbrains.jetpass.client.accounts.UserClient
import jetbrains.jetpass.client.accounts.UserDetailClient
import jetbrains.youtrack.api.heldesk.projectReportersProvider
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.ring.hubUuid
import jetbrains.youtrack.ring.hubUuidNotNull
import jetbrains.youtrack.ring.isTeam
import jetbrains.youtrack.ring.client.hubClient
import jetbrains.youtrack.ring.export.dto.ExportUserHubDtoBuilder
import jetbrains.youtrack.ring.export.dto.UpdateUserHubDtoBuilder
import jetbrains.youtrack.ring.export.hubAdapterFactory
import jetbrains.youtrack.ring.export.userDetailJsonBuilder
import jetbrains.youtrack.ring.persistence.ringSettings

import kotlinx.dnq.query.toList
import kotlinx.dnq.util.getRemovedLinks
import kotlinx.dnq.util.hasChanges

import mu.KLogging

class UserEntityListener : HubReplicatingEntityAdapter<XdUser>() {
    public override fun removed(removed: XdUser) {
        /* no-op */
    }

    public override fun updated(old: XdUser, current: XdUser) {
        // The builder gets the old snapshot and the adapter the current one, so both states are
        // available when the update is built. This runs before the password and group steps.
        hubAdapterFactory.getUserAdapter(UpdateUserHubDtoBuilder(old)).update(current)

        if (old.hasChanges(XdUser::password)) {
            updatePassword(current)
        }

        if (old.hasChanges(XdUser::groups)) {
            // Only group links removed in this change are passed on.
            removeFromGroups(current, old.getRemovedLinks(XdUser::groups).toList())
        }
    }

    public override fun areChangesInterestingForHub(old: XdUser, current: XdUser): Boolean {
        // Any one changed field makes the result true. For example, a fullName change on a service
        // user still returns false, because looksLikeHuman rejects it at the end.
        var check = old.hasChanges(XdUser::banned) ||
                old.hasChanges(XdUser::login) ||
                old.hasChanges(XdUser::password) ||
                old.hasChanges(XdUser::fullName) ||
                old.hasChanges(XdUser::email)
        check = check ||
                old.hasChanges(XdUser::grantedRoles) ||
                old.hasChanges(XdUser::groups) ||
                old.hasChanges(XdUser::type) ||
                old.hasChanges(XdUser::isEmailVerified)
        check = check ||
                projectReportersProvider.isRestrictedProjectsUpdated(old) ||
                old.hasChanges(XdUser::ownOrganizations)
        return check && looksLikeHuman(current)
    }

    public override fun added(added: XdUser) {
        /**
         * system and service users are not exported to Hub.
         */
        if (looksLikeHuman(added)) {
            hubAdapterFactory.getUserAdapter(ExportUserHubDtoBuilder()).export(added)
        }
    }

    private fun updatePassword(user: XdUser) {
        val localDetails = userDetailJsonBuilder.getLoginUserDetailsJSON(user)
        // Requires the user to already have a Hub id. Both arguments are null.
        val hubDetails = userClient.getUserDetailsClient(user.hubUuidNotNull).getUserDetailPage(null, null)
        // Each matching entry is overwritten with the same localDetails built from the current
        // user, and entries of other kinds are left untouched.
        hubDetails.items.filter {
            // only Hub login details whose credentials match the local user are updated.
            it is LoginuserdetailsJSON && credentialsMatch(it, user)
        }.forEach { userDetailsClient.updateUserDetail(it.id!!, localDetails) }
    }

    private fun removeFromGroups(user: XdUser, groups: Iterable<XdUserGroup>) {
        groups.forEach { group ->
            val hubId = group.hubUuid
            // A group without a Hub id is skipped with a warning, and the loop continues with the
            // remaining groups.
            if (hubId == null) {
                logger.warn { "User group ${group.name} has no valid Hub id. Group removal event will be ignored" }
                return@forEach
            }
            if (group.isTeam) {
                // teams remove their members through the project team client.
                removeSafe(group, user) {
                    hubClient.accountsClient.projectTeamClient.getUsersClient(hubId).removeUser(user.hubUuidNotNull)
                }
            } else {
                removeSafe(group, user) {
                    hubClient.accountsClient.userGroupClient.getUsersClient(hubId).removeUser(user.hubUuidNotNull)
                }
            }
        }
    }

    private fun credentialsMatch(hubDetails: LoginuserdetailsJSON, localUser: XdUser): Boolean {
        val originService = hubDetails.originService
        val email = hubDetails.email
        // Either condition is enough: the details came from this service, or their email equals
        // the local user's email. A null origin or null email makes only that branch false.
        return (originService != null && ringSettings.serviceId == originService.id)
                || (email != null && email.email == localUser.email)
    }

    /**
     * Read through hubClient on each access rather than cached.
     */
    private val userClient: UserClient
        get() = hubClient.accountsClient.userClient

    private val userDetailsClient: UserDetailClient
        get() = hubClient.accountsClient.userDetailClient

    private fun looksLikeHuman(user: XdUser) = !user.isSystem && !user.isService

    /**
     * Only NotFoundException is logged and swallowed. Any other exception propagates and stops
     * removal from the remaining groups in removeFromGroups.
     */
    private fun removeSafe(group: XdUserGroup, user: XdUser, action: () -> Unit) {
        try {
            action()
        } catch (nfe: NotFoundException) {
            logger.warn { "Attempted to delete user ${user.hubUuid}, from group ${group.name}, but user was not found" }
        }
    }

    companion object : KLogging()

}
