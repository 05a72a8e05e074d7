/*
 * Converts a persistent user into the Hub user DTO for export. build fills the user's ban state,
 * visible name, login, profile email, group and organization references, details, restricted
 * helpdesk projects and user type. Groups, organizations and projects are referenced only by Hub
 * ids, and groups and organizations without a Hub uuid are skipped. An email is exported only when
 * it matches the Hub email pattern.
 */
package jetbrains.youtrack.ring.export.dto

import jetbrains.jetpass.rest.dto.EmailJSON
import jetbrains.jetpass.rest.dto.OrganizationJSON
import jetbrains.jetpass.rest.dto.ProfileJSON
import jetbrains.jetpass.rest.dto.ProjectHelpdeskSettingsJSON
import jetbrains.jetpass.rest.dto.ProjectJSON
import jetbrains.jetpass.rest.dto.UserGroupJSON
import jetbrains.jetpass.rest.dto.UserJSON
import jetbrains.jetpass.rest.dto.UserTypeJSON
import jetbrains.youtrack.api.heldesk.projectReportersProvider
import jetbrains.youtrack.core.persistent.XdOrganization
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.xdAllUsersGroup
import jetbrains.youtrack.ring.cache.HubUuidCache
import jetbrains.youtrack.ring.export.userDetailJsonBuilder
import jetbrains.youtrack.ring.hubUuid
import jetbrains.youtrack.spring.runtime.ServiceLocator
import kotlinx.dnq.query.asIterable
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query
import kotlinx.dnq.query.toList
import mu.KLogging
import java.util.regex.Pattern

open class ExportUserHubDtoBuilder : HubDtoBuilder<XdUser, UserJSON> {

    companion object : KLogging() {
        private const val HUB_EMAIL_REGEXP = "([\\w-]+([+.][\\w-]+)*)@([\\w-]+\\.)+[a-z]{2,}\$"
        private val HUB_EMAIL_PATTERN = Pattern.compile(HUB_EMAIL_REGEXP, Pattern.CASE_INSENSITIVE)

        fun toEmailJson(user: XdUser): EmailJSON? {
            val email = user.email ?: return null

            if (HUB_EMAIL_PATTERN.matcher(email).matches()) {
                return EmailJSON().apply {
                    this.email = user.email
                    // Root users and verified users are flagged verified; for others the flag
                    // keeps the DTO's default.
                    if (user.root || user.isEmailVerified) {
                        verified = true
                    }
                }
            } else {
                // An invalid address gives a null email, so the user is still built, only without
                // an email.
                logger.warn("Email ${user.email} is not valid and cannot be exported into Hub")
                return null
            }
        }
    }

    override fun build(entity: XdUser): UserJSON {
        return UserJSON().apply {
            banned = entity.banned
            banBadge = entity.banBadge
            name = entity.getVisibleName()
            profile = ProfileJSON().apply {
                email = toEmailJson(entity)
            }
            login = entity.login
            groups = getUserGroupsJSON(entity)
            organizations = getOrganizationsJSON(entity)
            details = userDetailJsonBuilder.getUserDetails(entity)

            helpdeskProjectSettings = getHelpdeskSettings(entity)
            userType = toTypeJson(entity)
        }
    }

    protected fun getHelpdeskSettings(entity: XdUser): List<ProjectHelpdeskSettingsJSON> {
        return projectReportersProvider.getRestrictedProjects(entity).asIterable().map { project ->
            ProjectHelpdeskSettingsJSON().apply {
                parent = ProjectJSON().apply {
                    // The Hub project id is looked up through the HubUuidCache bean for each
                    // restricted project.
                    id = ServiceLocator.getBean<HubUuidCache>().getProjectId(project)
                }
            }
        }
    }

    protected fun toTypeJson(entity: XdUser): UserTypeJSON {
        // The id is the name of the user's type.
        return UserTypeJSON().apply { id = entity.type.name }
    }

    protected fun getUserGroupsJSON(user: XdUser): List<UserGroupJSON> {
        // Only groups that have a Hub uuid are kept, and the all-users group is then appended
        // without that check.
        return user.groups.toList().filter { group -> group.hubUuid != null }.map { group ->
            UserGroupJSON().apply {
                id = group.hubUuid
            }
        } + UserGroupJSON().apply {
            id = xdAllUsersGroup.hubUuid
        }
    }

    protected fun getOrganizationsJSON(user: XdUser): List<OrganizationJSON> {
        // Owned organizations are joined with every organization that contains the all-users
        // group, and the list is not deduplicated, so an owned one of those appears twice.
        return (user.ownOrganizations.toList() + XdOrganization.query(XdOrganization::containsAllUsersGroup eq true).toList())
            .filter { organization -> organization.hubUuid != null }
            .map { organization ->
                OrganizationJSON().apply {
                    id = organization.hubUuid
                }
            }
    }

}
