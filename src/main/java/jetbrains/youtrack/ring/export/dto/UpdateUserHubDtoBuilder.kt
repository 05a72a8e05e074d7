/*
 * Builds a partial Hub update for a user. A fresh UserJSON always gets the Hub id, and other
 * fields are set only when oldEntity reports pending changes to them, leaving the rest unset.
 * Values are read from the new entity, while change checks run against oldEntity and its profile,
 * so those changes must still be pending when build runs.
 */
package jetbrains.youtrack.ring.export.dto

import jetbrains.charisma.service.userProfileService
import jetbrains.jetpass.rest.dto.LocaleJSON
import jetbrains.jetpass.rest.dto.ProfileJSON
import jetbrains.jetpass.rest.dto.UserJSON
import jetbrains.youtrack.api.heldesk.projectReportersProvider
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.persistent.XdUserProfile
import jetbrains.youtrack.persistent.profile
import jetbrains.youtrack.ring.hubUuidNotNull
import kotlinx.dnq.util.hasChanges

class UpdateUserHubDtoBuilder(private val oldEntity: XdUser) : ExportUserHubDtoBuilder() {

    override fun build(entity: XdUser): UserJSON {
        val json = UserJSON()
        json.id = entity.hubUuidNotNull
        // Ban flag and badge are sent as a pair whenever either one changed, so Hub never gets one
        // without the other.
        if (oldEntity.hasChanges(XdUser::banned) || oldEntity.hasChanges(XdUser::banBadge)) {
            json.banned = entity.banned
            json.banBadge = entity.banBadge
        }
        if (oldEntity.hasChanges(XdUser::fullName)) {
            json.name = entity.visibleName
        }
        if (oldEntity.hasChanges(XdUser::login)) {
            json.login = entity.login
        }
        val profileJson = ProfileJSON()
        if (oldEntity.hasChanges(XdUser::email)) {
            val emailJson = ExportUserHubDtoBuilder.toEmailJson(entity)
            profileJson.email = emailJson
        }
        // The profile is attached even when empty; the locale and email checks below fill it in
        // later through the same reference.
        json.profile = profileJson

        if (oldEntity.hasChanges(XdUser::groups)) {
            json.groups = getUserGroupsJSON(entity)
        }
        if (oldEntity.hasChanges(XdUser::ownOrganizations)) {
            json.organizations = getOrganizationsJSON(entity)
        }
        if (oldEntity.profile.hasChanges(XdUserProfile::locale)) {
            val locale = userProfileService.getGeneralUserProfile(entity).locale
            val localeJson = LocaleJSON()
            // Hyphens in the language tag become underscores, so en-US is sent as en_US.
            localeJson.name = locale.toLanguageTag().replace("-", "_")
            localeJson.language = locale.language
            localeJson.region = locale.country
            profileJson.locale = localeJson
        }
        if (oldEntity.hasChanges(XdUser::type)) {
            json.userType = toTypeJson(entity)
        }

        // A change to the verified flag alone also resends the email JSON, overwriting any value
        // set above with the same result.
        if (oldEntity.hasChanges(XdUser::isEmailVerified)) {
            profileJson.email = ExportUserHubDtoBuilder.toEmailJson(entity)
        }

        if (projectReportersProvider.isRestrictedProjectsUpdated(oldEntity)) {
            json.helpdeskProjectSettings = getHelpdeskSettings(entity)
        }

        return json
    }
}
