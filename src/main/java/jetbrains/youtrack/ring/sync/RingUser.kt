/*
 * Imports or updates a local XdUser from a Hub account. The user is first resolved: by Hub UUID,
 * by merging matching local accounts, or by importing a new one. Then its details, groups, teams,
 * organizations, pinned and helpdesk projects, type and two-factor flags are copied from the Hub
 * record. The Hub record is loaded lazily with the SYNC_PARTIAL field set, unless the secondary
 * constructor supplied it.
 */
package jetbrains.youtrack.ring.sync

import jetbrains.charisma.main.isEmpty
import jetbrains.charisma.persistent.hubUuidResolver
import jetbrains.charisma.persistent.isReadonly
import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.client.accounts.Partial
import jetbrains.youtrack.api.heldesk.projectReportersProvider
import jetbrains.youtrack.core.persistent.issue.pinnedProjects
import jetbrains.youtrack.core.persistent.persistentDataEnvironment
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.persistent.user.XdUserType
import jetbrains.youtrack.persistent.setPinned
import jetbrains.youtrack.ring.cache.HubUuidCache
import jetbrains.youtrack.ring.client.hubClient
import jetbrains.youtrack.ring.client.ringApi
import jetbrains.youtrack.ring.hubUuid
import jetbrains.youtrack.ring.impl.HubUuidResolverImpl
import jetbrains.youtrack.ring.isTeam
import jetbrains.youtrack.spring.runtime.ServiceLocator

import kotlinx.dnq.query.asIterable
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull

import mu.KLogging

class RingUser(private val remoteUserId: String) {
    // Fetched from Hub on every access unless set by the constructor
    private var remoteUser: User? = null
        get() = field ?: hubClient.accountsClient.getUserClient().getUser(remoteUserId, SYNC_PARTIAL)

    private val hubUuidCache = ServiceLocator.getBean<HubUuidCache>()

    constructor(user: User) : this(user.id) {
        remoteUser = user
    }

    /**
     * Returns the user already linked by Hub UUID without touching any of its data; only when none
     * is linked does it run the full sync, which can return null.
     */
    fun resolveOrSyncIfMissing(): XdUser? {
        return (hubUuidResolver as HubUuidResolverImpl).resolveUserByUuidOnly(remoteUserId) ?: resolveAndSync()
    }

    /**
     * Refuses to write in a read-only environment; resolveAndSyncWithLocale does not make this
     * check.
     */
    fun resolveAndSync(): XdUser? {
        if (isReadonly(persistentDataEnvironment)) {
            logger.warn("User [${remoteUser?.login ?: "null"}] cannot be imported from Hub, environment is read-only")
            return null
        }
        return resolveAndSync(false)
    }

    fun resolveAndSyncWithLocale(): XdUser? {
        return resolveAndSync(true)
    }

    /**
     * The remote user is read once into a local value, so every step below uses the same snapshot
     * and one fetch. Guests go through the guest merge path and never get a locale sync. Every
     * sync step needs the resolved user, and hubUuid is written only after all of them have run.
     */
    private fun resolveAndSync(checkLocale: Boolean): XdUser? {
        val remoteUser = remoteUser ?: return null

        val user = if (remoteUser.isGuest == true) {
            RingUserMerger().merge(MergeIterable.guest(remoteUser)).also {
                RingUserDetailsSync().syncGuestDetails(it, remoteUser)
            }
        } else {
            resolveUser(remoteUser).also {
                RingUserDetailsSync().apply {
                    syncUserDetails(it, remoteUser)
                    if (checkLocale) {
                        syncLocale(it, remoteUser)
                    }
                }
            }
        }
        syncUserGroups(user, remoteUser)
        syncOrganizations(user.ownOrganizations, remoteUser.organizations)
        syncTeams(user, remoteUser)
        syncPinnedProjects(user)
        syncHelpdeskProjects(user, remoteUser)
        syncType(user, remoteUser)
        sync2FA(user, remoteUser)
        user.hubUuid = remoteUser.id
        return user
    }

    /**
     * With no local candidates a new account is imported through HubImportSynchronizer; otherwise
     * the candidates are merged into a single XdUser.
     */
    private fun resolveUser(remoteUser: User): XdUser {
        val resolvedUsers = MergeIterable.user(remoteUser)
        return if (resolvedUsers.isEmpty()) {
            ServiceLocator.getBean<HubImportSynchronizer>().doImport(UserImportSpec(remoteUser))
        } else {
            RingUserMerger().merge(resolvedUsers)
        }
    }

    /**
     * Helpdesk projects the cache cannot map to a local project are dropped, and null settings
     * pass an empty list.
     */
    private fun syncHelpdeskProjects(user: XdUser, remoteUser: User) {
        projectReportersProvider.setRestrictedProjects(user, remoteUser.helpdeskProjectSettings?.mapNotNull {
            hubUuidCache.getProject(it.parent.id)
        } ?: emptyList())
    }

    /**
     * Reconciles pins by Hub project id. For example, local pins {A, B} and Hub favorites {B, C}
     * give C pinned, A unpinned and B untouched. When favoriteProjects is null, every current pin
     * is removed.
     */
    private fun syncPinnedProjects(user: XdUser) {
        val currentPinned = user.pinnedProjects.asIterable().associateByTo(mutableMapOf()) {
            hubUuidCache.getProjectId(it)
        }
        // Reads the property rather than a passed-in user, so a RingUser built from an id fetches
        // from Hub again here.
        remoteUser?.let {
            it.favoriteProjects?.forEach { remoteFavoriteProject ->
                val key = remoteFavoriteProject.id!!
                if (currentPinned.remove(key) == null) {
                    hubUuidCache.getProject(key)?.let { xdProject ->
                        xdProject.setPinned(true, user)
                    }
                }
            }
        }
        // Whatever stays in the map was pinned locally but is no longer a Hub favorite.
        currentPinned.values.forEach { it.setPinned(false, user) }
    }

    /**
     * Copies the requirement flag as is, and reports two-factor as present if either a WebAuthn
     * device or the other second factor is enabled; a missing object counts as disabled.
     */
    private fun sync2FA(localUser: XdUser, remoteUser: User) {
        localUser.requireTwoFactorAuthentication = remoteUser.isRequiredTwoFactorAuthentication
        val webauthnEnabled: Boolean = remoteUser.webauthnDevice?.isEnabled ?: false
        val twoFactorEnabled: Boolean = remoteUser.twoFactorAuthentication?.isEnabled ?: false
        localUser.hasTwoFactorAuthentication = webauthnEnabled || twoFactorEnabled
    }

    /**
     * A null user type leaves the local type unchanged, and any id other than AGENT or REPORTER
     * becomes STANDARD_USER.
     */
    private fun syncType(localUser: XdUser, remoteUser: User) {
        remoteUser.userType?.let { localUser.type = when (it.id) {
            "AGENT" -> XdUserType.AGENT
            "REPORTER" -> XdUserType.REPORTER
            else -> XdUserType.STANDARD_USER
        } }
    }

    /**
     * Only groups linked to Hub that are not teams are managed here, so purely local groups are
     * never removed. The all-users group is left out of the remote set.
     */
    private fun syncUserGroups(user: XdUser, remoteUser: User) {
        val userGroups = user.groups.asIterable().filter { group -> group.hubUuid != null && !group.isTeam }
        val remoteIds = (remoteUser.transitiveGroups ?: emptyList()).filter { !it.isAllUsers }.map { it.id }.toSet()
        doSyncGroups(user, remoteIds, userGroups)
    }

    /**
     * Runs the same reconciliation as for groups, but limited to local groups that are teams.
     */
    private fun syncTeams(user: XdUser, remoteUser: User) {
        val groupsToSync = user.groups.asIterable().filter { group -> group.hubUuid != null && group.isTeam }
        val remoteIds = (remoteUser.transitiveTeams ?: emptyList()).map { it.id }.toSet()
        doSyncGroups(user, remoteIds, groupsToSync)
    }

    /**
     * Makes the linked subset of user.groups equal to remoteIds, without touching any other group.
     */
    private fun doSyncGroups(user: XdUser, remoteIds: Set<String>, userGroups: List<XdUserGroup>) {
        // This collects every linked local UUID, including those removed below, so the second loop
        // only adds groups the user did not already have.
        val localIds = LinkedHashSet<String?>()
        for (localGroup in userGroups) {
            localGroup.hubUuid.apply { localIds.add(this) }.also { uuid ->
                if (!remoteIds.contains(uuid)) {
                    user.groups.remove(localGroup)
                }
            }
        }

        for (remoteId in remoteIds) {
            if (!localIds.contains(remoteId)) {
                // A remote id with no matching local group, or whose match is flagged removed, is
                // skipped silently.
                XdUserGroup.filter(RingUserDoSyncGroupsLocalGroupClosure(remoteId)).firstOrNull()?.apply {
                    if (!isRemoved) {
                        user.groups.add(this)
                    }
                }
            }
        }
    }

    /**
     * Import callbacks for one Hub account, keyed by its Hub id.
     */
    inner class UserImportSpec(val remoteUser: User) : HubImportSynchronizer.ImportSpec<XdUser>(remoteUser.id) {
        /**
         * Looks the account up only by Hub UUID and throws if no local user carries it.
         */
        override fun findAlreadyImported(): XdUser {
            val impl = hubUuidResolver as HubUuidResolverImpl
            return impl.resolveUserByUuidOnly(remoteUser.id)
                    ?: throw IllegalStateException("Failed to import user account from Hub, giving up")
        }

        /**
         * Creates the user, links its Hub UUID, then triggers an immediate ringApi sync.
         */
        override fun doImport(): XdUser {
            return createUniqueUser(remoteUser.login, remoteUser.name, remoteUser.profile?.email?.email).also {
                it.hubUuid = remoteUser.id
                ringApi.syncNow()
            }
        }

        /**
         * The Hub login is first turned into a unique local login, so a clash with an existing
         * login does not stop the import.
         */
        private fun createUniqueUser(login: String, fullName: String, email: String?): XdUser {
            return XdUser.generateUniqueLogin(login).let {
                logger.debug("Imported user [$it] from Hub")
                XdUser.new(RingUserUserImportSpecCreateUniqueUserClosure(it, email, fullName))
            }
        }
    }

    companion object : KLogging() {
        /**
         * Lists the only fields requested from Hub. Every sync step above reads its data from
         * these fields, so any new sync step needs its field added here, or the data it reads will
         * not be requested.
         */
        val SYNC_PARTIAL: Partial<Partial.User> = Partial.user(
                Partial.User.ID,
                Partial.User.LOGIN,
                Partial.User.NAME,
                Partial.User.BANNED,
                Partial.User.BAN_BADGE,
                Partial.User.GUEST,
                Partial.User.PROFILE(
                        Partial.Profile.EMAIL(Partial.Email.EMAIL, Partial.Email.VERIFIED),
                        Partial.Profile.LOCALE(Partial.Locale.LANGUAGE),
                        Partial.Profile.ATTRIBUTES(
                                Partial.ProfileAttribute.PROTOTYPE(
                                        Partial.ProfileAttributePrototype.NAME,
                                        Partial.ProfileAttributePrototype.TYPE
                                ),
                                Partial.ProfileAttribute.VALUE
                        )
                ),
                Partial.User.TRANSITIVE_GROUPS(
                        Partial.UserGroup.ID,
                        Partial.UserGroup.ALIASES(Partial.Alias.ID),
                        Partial.UserGroup.ALL_USERS
                ),
                Partial.User.ORGANIZATIONS(Partial.Organization.ID),
                Partial.User.TRANSITIVE_TEAMS(Partial.ProjectTeam.ID),
                Partial.User.DETAILS(Partial.Details.ID),
                Partial.User.ALIASES(Partial.Alias.ID, Partial.Alias.ACTION),
                Partial.User.FAVORITE_PROJECTS(Partial.Project.ID),
                Partial.User.HELPDESK_PROJECT_SETTINGS(
                        Partial.ProjectHelpdeskSettings.PARENT(Partial.Project.ID)
                ),
                Partial.User.USER_TYPE(Partial.UserType.ID),
                Partial.User.TWO_FACTOR_AUTHENTICATION(Partial.TwoFactorAuthentication.ENABLED),
                Partial.User.WEBAUTHN_DEVICE(Partial.WebauthnDevice.ENABLED),
                Partial.User.REQUIRED_TWO_FACTOR_AUTHENTICATION
        )
    }
}
