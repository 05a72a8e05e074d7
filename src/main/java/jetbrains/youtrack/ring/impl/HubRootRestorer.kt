/*
 * Restores the root administrator account, first in the local store and then in Hub. A restore
 * runs on demand through restoreRoot, or when the application reaches the Hub-integration-started
 * state while a JVM system property is set. restoreRoot wraps both phases in one audited activity
 * and only logs an exception, so callers never see it. The local phase frees the login, creates or
 * repairs the root user, resets its password and type, and grants the system-admin role in the
 * global scope. The Hub phase re-enables core auth modules, pushes the admin role with all
 * permissions, exports the root user, turns off its two-factor methods and triggers a sync.
 */
package jetbrains.youtrack.ring.impl

import java.util.concurrent.atomic.AtomicReference

import javax.ws.rs.BadRequestException
import javax.ws.rs.ForbiddenException

import jetbrains.charisma.main.size
import jetbrains.charisma.persistent.isReadonly
import jetbrains.charisma.service.userService
import jetbrains.jetpass.auth.module.rest.client.json.CoreauthmoduleJSON
import jetbrains.jetpass.client.accounts.AuthModuleClient
import jetbrains.jetpass.dao.api.NotUniqueFieldException
import jetbrains.jetpass.pojo.api.authority.profile.LoginUtils
import jetbrains.jetpass.rest.dto.PermissionJSON
import jetbrains.jetpass.rest.dto.RoleJSON
import jetbrains.jetpass.rest.dto.UserJSON
import jetbrains.youtrack.api.application.AppLifecycleListener
import jetbrains.youtrack.api.application.ApplicationState
import jetbrains.youtrack.api.application.OnApplicationState
import jetbrains.youtrack.api.application.runWith
import jetbrains.youtrack.api.security.RootRestorer
import jetbrains.youtrack.core.flush
import jetbrains.youtrack.core.persistent.user.XdAssignedRole
import jetbrains.youtrack.core.persistent.user.XdGlobalScope
import jetbrains.youtrack.core.persistent.user.XdRole
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserType
import jetbrains.youtrack.core.security.DefaultRole
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.user.PasswordGenerator
import jetbrains.youtrack.persistent.markAsRoot
import jetbrains.youtrack.ring.hubUuid
import jetbrains.youtrack.ring.hubUuidNotNull
import jetbrains.youtrack.ring.ringAuditLog
import jetbrains.youtrack.ring.ringNotificationsForThreadSuspend
import jetbrains.youtrack.ring.client.hubClient
import jetbrains.youtrack.ring.client.ringApi
import jetbrains.youtrack.ring.export.dto.DisableTotpHubDtoBuilder
import jetbrains.youtrack.ring.export.dto.DisableWebauthnHubDtoBuilder
import jetbrains.youtrack.ring.export.dto.RestoreRootUserHubDtoBuilder
import jetbrains.youtrack.ring.export.hubAdapterFactory

import kotlinx.dnq.creator.findOrNew
import kotlinx.dnq.query.and
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.first
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query
import kotlinx.dnq.query.asIterable
import kotlinx.dnq.util.getSafe

import mu.KLogging

import org.apache.commons.lang3.RandomStringUtils
import org.springframework.stereotype.Service

@Service("rootRestorer")
class HubRootRestorer : RootRestorer, AppLifecycleListener {
    companion object : KLogging()

    /**
     * Boolean.getBoolean is true only when the named system property exists and equals "true",
     * ignoring case; otherwise startup does nothing here.
     */
    @OnApplicationState(ApplicationState.HUB_INTEGRATION_STARTED)
    fun changed() {
        if (java.lang.Boolean.getBoolean("jetbrains.youtrack.admin.restore")) {
            // This string is the password; the login is always fixed to admin inside restoreRoot.
            restoreRoot("admin")
        }
    }

    /**
     * If the local phase throws, the Hub phase is skipped. In read-only mode the local phase only
     * logs and returns, so the Hub phase still runs.
     */
    override fun restoreRoot(password: String): Unit = try {
        ringAuditLog.withActivity("Root restore") {
            restoreRootLocally("admin", password)
            postRestoredRootToHub()
        }
    } catch (e: Exception) {
        logger.warn("Unable to restore root password", e)
    }

    private fun restoreRootLocally(login: String, password: String) {
        if (isReadonly()) {
            logger.error("Attempt to restore root in read-only mode")
            return
        }

        // The AtomicReference is a mutable holder passed to the new-assigned-role closure, so that
        // closure sees a root user created further down.
        val root = AtomicReference<XdUser?>(XdUser.findRoot())
        // When the existing root has another login, or there is no root, whichever user holds the
        // target login is renamed first.
        ensureUserCanTakeLogin(login, root.get())

        // the renamed login owner is flushed before a user may be created with that login
        flush()
        // With no root present, a new user is created, marked as root and stored in the holder.
        val user: XdUser = root.get() ?: XdUser.new {
            this.login = login
            this.fullName = login
            markAsRoot()
        }.also { root.set(it) }
        // This renames an existing root whose login differed, e.g. from root to admin.
        user.login = login
        user.banned = false
        val type = user.getSafe(HubRootRestorerRestoreRootLocallyUserTypeClosure)
        // A missing type is treated like REPORTER; both become STANDARD_USER.
        if (type == XdUserType.REPORTER || type == null) {
            user.type = XdUserType.STANDARD_USER
        }
        PasswordGenerator.setFor(user, password)
        // The system-admin role is found by name or created by the closure. Its permissions are
        // reset to the defaults on every restore.
        val role = XdRole.findOrNew(
            XdRole.query(HubRootRestorerRestoreRootLocallyRoleNameClosure eq DefaultRole.SYSTEM_ADMIN.roleName),
            HubRootRestorerRestoreRootLocallyNewRoleClosure
        )
        role.permissions = DefaultRole.SYSTEM_ADMIN.permissions
        val globalScope = XdGlobalScope.get()
        // A grant is created only if the user lacks this role in the global scope, so repeated
        // restores add no duplicates.
        XdAssignedRole.findOrNew(
            user.grantedRoles.query(
                (HubRootRestorerRestoreRootLocallyAssignedRoleScopeClosure eq globalScope) and
                    (HubRootRestorerRestoreRootLocallyAssignedRoleRoleClosure eq role)
            ),
            HubRootRestorerRestoreRootLocallyNewAssignedRoleClosure(role, root, globalScope)
        )
    }

    private fun postRestoredRootToHub() {
        runWith(ringNotificationsForThreadSuspend) {
            restoreCoreAuthModule()
            restoreAdminRole()
            // Local role and user changes are flushed before the user is exported to Hub.
            flush()
            try {
                restoreRootUser()
            } catch (e: ForbiddenException) {
                freeLicenseSlot()
                restoreRootUser()
            }
            disable2fa()
            ringApi.syncNow()
            logger.info("Root user account has been reset")
        }
    }

    private fun ensureUserCanTakeLogin(login: String, user: XdUser?) {
        // A null user also passes this check. Example: a root with login root and target admin;
        // another user named admin gets a login from LoginUtils.generate.
        if (user?.login != login) {
            val currentLoginOwner = XdUser.allUsers.query(XdUser::login eq login).firstOrNull()
            if (currentLoginOwner != null) {
                currentLoginOwner.login = LoginUtils.generate(login)
            }
        }
    }

    /**
     * Only the first page is read, with null arguments. Only core auth modules are re-enabled,
     * each with its own update call.
     */
    private fun restoreCoreAuthModule() {
        getAuthModuleClient()
            .getAuthModulePage(null, null)
            .items
            .forEach { authModule ->
                if (authModule is CoreauthmoduleJSON) {
                    authModule.disabled = false
                    getAuthModuleClient().updateAuthModule(authModule.id!!, authModule)
                }
            }
    }

    private fun restoreAdminRole() {
        val adminRole = XdRole.all().filter { it.name.eq(DefaultRole.SYSTEM_ADMIN.roleName) }.first()
        val roleDto = RoleJSON().apply {
            permissions = gatherAllPermissions()
        }
        val roleAdapter = hubAdapterFactory.roleAdapter
        // The existing Hub role is updated only if it was exported and Hub still returns it.
        // Otherwise it is created, and its new id becomes the local hubUuid.
        if (roleAdapter.isExported(adminRole) && ringApi.roleDAO.get(adminRole.hubUuid) != null) {
            ringApi.roleDAO.update(adminRole.hubUuidNotNull, roleDto)
        } else {
            roleDto.name = adminRole.name
            roleDto.description = adminRole.description
            adminRole.hubUuid = try {
                ringApi.roleDAO.create(roleDto)
            } catch (e: NotUniqueFieldException) {
                // On a name clash, a space and five random letters are appended once. A second
                // clash propagates.
                roleDto.name += " ${RandomStringUtils.randomAlphabetic(5)}"
                ringApi.roleDAO.create(roleDto)
            }.id
        }
    }

    /**
     * Builds the list from every Hub service permission plus one entry per local Permission, keyed
     * by its hubUuid.
     */
    private fun gatherAllPermissions(): List<PermissionJSON> {
        val hubPermissions = ringApi.serviceDAO.get(hubServiceUuid)!!
            .permissions.map { PermissionJSON(it) }

        val youtrackPermissions = Permission.values().map {
            PermissionJSON().apply {
                id = it.hubUuid
            }
        }
        return hubPermissions + youtrackPermissions
    }

    private fun restoreRootUser() {
        val root = userService.root

        // special case restoring root: if root already present in hub (and should be accessible) -> update it
        val hubRoot = ringApi.userDAO.get(root.hubUuid)
        // A missing or guest Hub user is dropped: the local hubUuid is cleared and the root is
        // added anew. Both branches re-export all of the root's granted roles.
        if (hubRoot != null && !hubRoot.isGuest) {
            val userAdapter = hubAdapterFactory.getUserAdapter(RestoreRootUserHubDtoBuilder(false))
            userAdapter.update(root)
            hubAdapterFactory.assignedRoleAdapter.bulkExport(root.grantedRoles.asIterable())
        } else {
            root.hubUuid = null
            val userAdapter = hubAdapterFactory.getUserAdapter(RestoreRootUserHubDtoBuilder(true))
            userAdapter.add(root)
            hubAdapterFactory.assignedRoleAdapter.bulkExport(root.grantedRoles.asIterable())
        }
    }

    private fun disable2fa() {
        // Each builder is tried on its own, so a failure to disable TOTP does not stop the
        // WebAuthn reset. A BadRequestException is ignored without logging.
        for (builder in arrayOf(DisableTotpHubDtoBuilder(), DisableWebauthnHubDtoBuilder())) {
            try {
                hubAdapterFactory.getUserAdapter(builder).update(userService.root)
            } catch (ex: BadRequestException) {
                // no op
            } catch (e: Exception) {
                logger.warn("Can't reset 2FA for the root user", e)
            }
        }
    }

    // bans the active hub user with the fewest groups to free a slot
    private fun freeLicenseSlot() {
        // sortedBy is stable, so among users with equal group counts the earliest in allItems is
        // chosen. The update sends only the ban fields.
        ringApi.userDAO.allItems
            .filterNot { it.isBanned }
            .sortedBy { it.groups.size }
            .first()
            .let { user ->
                ringApi.userDAO.update(user.id, UserJSON().apply {
                    banned = true
                    banReason = "Banned to restore root administrator account"
                })
            }
    }

    /**
     * A new AuthModuleClient is fetched from the long-timeout accounts client on each call.
     */
    private fun getAuthModuleClient(): AuthModuleClient = hubClient.accountsClientWithLongTimeouts.getAuthModuleClient()
}
