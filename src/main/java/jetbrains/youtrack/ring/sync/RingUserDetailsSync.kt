/*
 * Copies a remote user's data onto a local XdUser: login, email, custom profile attributes, full
 * name and ban state, with ban state alone for the guest. syncUserDetails runs the login, contact
 * and attribute steps in a fixed order and then the name and ban steps. syncLocale and
 * syncAttributes can also be called on their own. A local value is kept only where the remote
 * field is null, and an email or ban badge is overwritten even with null. The login and locale
 * steps log a warning and change nothing when they cannot apply the remote value.
 */
package jetbrains.youtrack.ring.sync

import jetbrains.charisma.main.isNotEmpty
import jetbrains.charisma.service.userProfileService
import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.api.authority.profile.ProfileAttribute
import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.ring.persistence.XdCustomProfileAttribute
import jetbrains.youtrack.ring.persistence.customAttributes
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.isEmpty
import kotlinx.dnq.query.isNotEmpty
import kotlinx.dnq.query.toList
import mu.KLogging

class RingUserDetailsSync {
    companion object : KLogging()

    fun syncUserDetails(localUser: XdUser, remoteUser: User) {
        logger.trace("Syncing user data: ${localUser.login}")

        syncLogin(localUser, remoteUser.login)
        syncContacts(localUser, remoteUser)
        syncAttributes(localUser, remoteUser)

        /**
         * Name and ban state are written only when the remote value is non-null, and the badge is
         * copied together with the ban flag even if the badge itself is null.
         */
        remoteUser.name?.let { localUser.fullName = it }
        remoteUser.isBanned?.let {
            localUser.banned = it
            localUser.banBadge = remoteUser.banBadge
        }
    }

    fun syncGuestDetails(localUser: XdUser, remoteUser: User) {
        logger.trace("Syncing user data: guest")

        remoteUser.isBanned?.let { localUser.banned = it }
    }

    private fun syncLogin(user: XdUser, hubLogin: String?) {
        // A null remote login keeps the local one. A differing login is taken only if no XdUser
        // already holds it, and the query cannot match this user because its login differs from
        // hubLogin.
        if (hubLogin == null) {
            logger.warn("Received null login for user ${user.login} from Hub. Local login will be preserved.")
        } else if (hubLogin != user.login) {
            val usersWithLogin = XdUser.all().filter { it.login eq hubLogin }

            if (usersWithLogin.isEmpty) {
                user.login = hubLogin
            } else {
                logger.warn("Cannot update login field for user ${user.login}. Login value from Hub ($hubLogin) is not unique.")
            }
        }
    }

    private fun syncContacts(user: XdUser, remoteUser: User) {
        // Missing profile or email clears the local email, and verification then falls back to
        // false.
        user.email = remoteUser.profile?.email?.email
        user.emailVerified = remoteUser.profile?.email?.isVerified ?: false
    }

    fun syncLocale(user: XdUser, remoteUser: User) {
        val hubLocale = remoteUser.profile?.locale ?: return
        // Matching is by language only, so a remote en_GB picks the first YouTrack locale whose
        // language is en, in allLocales order.
        val localeEntry = localizer.allLocales.find { it.locale.language == hubLocale.language }
        if (localeEntry == null) {
            logger.warn(
                "Can't sync locale for user ${user.login}. " +
                    "No matching YouTrack locale found for Hub language [${hubLocale.language}]"
            )
            return
        }
        userProfileService.getGeneralUserProfile(user).locale = localeEntry.locale
    }

    fun syncAttributes(localUser: XdUser, remoteUser: User) {
        val maybeRemoteAttributes = remoteUser.profile?.attributes

        // The profile may have no `attributes` section
        val remoteAttributes: Iterable<ProfileAttribute> = maybeRemoteAttributes ?: emptyList()

        // Three passes run: remove local attributes with no remote of the same name, add remote
        // ones with no local match, then overwrite type and value. Local {a, b} and remote {b, c}
        // end as {b, c}, with b refreshed. After the first two passes every local name has a
        // remote match, which the checkNotNull relies on.
        if (remoteAttributes.isNotEmpty() || localUser.customAttributes.isNotEmpty) {
            localUser.customAttributes.toList().filterNot { local ->
                remoteAttributes.any { remote -> remote.prototype.name == local.name }
            }.forEach {
                localUser.customAttributes.remove(it)
            }

            // The filter runs over all remotes before any add, so a remote name repeated in the
            // list is added once per repeat.
            remoteAttributes.filterNot { remote ->
                localUser.customAttributes.toList().any { local -> local.name == remote.prototype.name }
            }.forEach { remote ->
                localUser.customAttributes.add(XdCustomProfileAttribute.new {
                    user = localUser
                    name = remote.prototype.name
                    type = remote.prototype.type
                    value = remote.value
                })
            }

            localUser.customAttributes.toList().forEach { local ->
                val remote = remoteAttributes.find { remote -> remote.prototype.name == local.name }
                checkNotNull(remote) { "No remote attribute by the name '${local.name}'" }
                local.name = remote.prototype.name
                local.type = remote.prototype.type
                local.value = remote.value
            }
        }
    }
}
