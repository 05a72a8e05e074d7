/*
 * Copies local users, roles, groups and projects into Hub and adds groups or users to project
 * teams there. Every public method first checks that Hub integration is enabled and not read-only.
 * Entity imports then go through addToHubXd, which picks a type-specific sync adapter from
 * hubAdapterFactory, refuses entities already exported, and turns a failed export into an
 * exception. Users are given a valid, unique login before export. Their DTO is built with a forced
 * password change and a verified email.
 */
package jetbrains.youtrack.ring.impl

import jetbrains.exodus.database.exceptions.ConstraintsValidationException
import jetbrains.exodus.database.exceptions.UserConstraintValidationException
import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.auth.module.rest.client.json.CoreuserdetailsJSON
import jetbrains.jetpass.pojo.api.authority.profile.LoginUtils
import jetbrains.jetpass.rest.dto.UserJSON
import jetbrains.youtrack.api.ring.RingImporter
import jetbrains.youtrack.config.ringConfig
import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdRole
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.ring.client.ringApi
import jetbrains.youtrack.ring.export.adapter.HubSyncAdapter
import jetbrains.youtrack.ring.export.dto.ExportGroupHubDtoBuilder
import jetbrains.youtrack.ring.export.dto.ExportUserHubDtoBuilder
import jetbrains.youtrack.ring.export.hubAdapterFactory
import jetbrains.youtrack.ring.getHubUuid
import jetbrains.youtrack.ring.maintenance.HubReadOnlyManager
import jetbrains.youtrack.spring.runtime.ServiceLocator

import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.size

import org.springframework.stereotype.Component

@Component("ringImporter")
class RingImporterImpl : RingImporter {
    private val groupBuilder = ExportGroupHubDtoBuilder()
    /**
     * Exported users must change their password on first Hub login, and their email is sent as
     * already verified.
     */
    private val userBuilder = object : ExportUserHubDtoBuilder() {
        override fun build(entity: XdUser): UserJSON {
            val result = super.build(entity)

            // Details and profile may be null. Only CoreuserdetailsJSON entries are flagged.
            result.details?.filterIsInstance<CoreuserdetailsJSON>()?.forEach {
                it.passwordChangeRequired = true
            }

            result.profile?.email?.verified = true
            return result
        }
    }

    override fun importUser(user: XdUser): XdUser {
        assertImportIsPossible()
        // The login must be fixed before export so that Hub receives the corrected value. The name
        // argument reads the login after it is fixed.
        user.fixLogin()
        return addToHubXd(user, name = user.login, adapter = hubAdapterFactory.getUserAdapter(userBuilder))
    }

    override fun importRole(role: Entity): Entity {
        assertImportIsPossible()
        val xdRole = XdRole.wrap(role)
        // The interface works with raw entities, so the wrapped role is unwrapped again for the
        // return value.
        return addToHubXd(xdRole, xdRole.name, hubAdapterFactory.roleAdapter).entity
    }

    override fun importGroup(group: XdUserGroup): XdUserGroup {
        assertImportIsPossible()
        return addToHubXd(group, group.name, adapter = hubAdapterFactory.getGroupAdapter(groupBuilder))
    }

    override fun importProject(project: XdProject): XdProject {
        assertImportIsPossible()
        return addToHubXd(project, project.name, hubAdapterFactory.projectAdapter)
    }

    override fun importGroup(group: XdUserGroup, project: XdProject): XdUserGroup {
        assertImportIsPossible()
        // importGroup throws if the group is already in Hub, so this path cannot be used just to
        // add an existing Hub group to a team.
        importGroup(group)
        return addToTeam(group, project)
    }

    override fun addToTeam(group: XdUserGroup, project: XdProject): XdUserGroup {
        assertImportIsPossible()
        // The !! operators throw NullPointerException when the team or the group has no Hub uuid,
        // for example when it was never exported.
        ringApi.projectTeamDAO.includeGroup(project.team.getHubUuid()!!, group.getHubUuid()!!)
        return group
    }

    override fun addToTeam(user: XdUser, project: XdProject): XdUser {
        assertImportIsPossible()
        ringApi.projectTeamDAO.includeUser(project.team.getHubUuid()!!, user.getHubUuid()!!)
        return user
    }

    /**
     * Public methods call this, and addToHubXd calls it again, so import paths run the check
     * twice. Config is checked before the read-only manager is looked up.
     */
    private fun assertImportIsPossible() {
        if (!ringConfig.isEnabled) {
            throw IllegalStateException("Hub is not available at the moment ")
        }
        ServiceLocator.getBean<HubReadOnlyManager>().assertIsNotReadOnly()
    }

    /**
     * Returns the same entity that was passed in. The name is used only in the error message.
     */
    private fun <T : XdEntity> addToHubXd(entity: T, name: String, adapter: HubSyncAdapter<T>): T {
        assertImportIsPossible()
        if (adapter.isExported(entity)) {
            throw IllegalArgumentException(entity.entity.type + " " + name + " is already imported into Hub")
        }
        val result = adapter.export(entity)
        if (result.hasError)
            throw RingImporter.ExportFailedException(result)
        return entity
    }

    /**
     * Turns [XdUser.login] into a valid Hub login and appends a counter while another user has the same login.
     */
    private fun XdUser.fixLogin() {
        // A null from LoginUtils.fix means no valid login can be made. That is reported as a
        // constraint violation with a localized message.
        login = LoginUtils.fix(login) ?: throw ConstraintsValidationException(UserConstraintValidationException(
                localizer.localizedMsg("User.{0}_is_not_a_valid_login", login)))
        var counter = 0
        // The threshold is greater than 1 because this user matches its own login. Each pass bumps
        // the counter and reapplies LoginUtils.increment to the current login until no other user
        // shares it.
        while (XdUser.filter { it.login eq this@fixLogin.login }.size() > 1) {
            login = LoginUtils.increment(login, ++counter)
        }
    }
}
