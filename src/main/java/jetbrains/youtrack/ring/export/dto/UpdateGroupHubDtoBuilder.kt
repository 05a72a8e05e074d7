/*
 * Builds a partial hub group JSON for an update. The id is always set. Name, description, icon and
 * organizations are filled in only when change tracking reports them changed, so unchanged fields
 * stay null. Icon export failures are logged and yield no icon.
 */
package jetbrains.youtrack.ring.export.dto

import jetbrains.jetpass.rest.dto.OrganizationJSON
import jetbrains.jetpass.rest.dto.UserGroupJSON
import jetbrains.jetpass.core.image.DataURI
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.persistent.icon
import jetbrains.youtrack.ring.hubUuid
import jetbrains.youtrack.ring.hubUuidNotNull
import jetbrains.youtrack.ring.persistence.persistentLog
import kotlinx.dnq.query.toList
import kotlinx.dnq.util.hasChanges

class UpdateGroupHubDtoBuilder(private val oldEntity: XdUserGroup) : HubDtoBuilder<XdUserGroup, UserGroupJSON> {
    override fun build(entity: XdUserGroup): UserGroupJSON =
        UserGroupJSON().also { json ->
            json.id = entity.hubUuidNotNull
            if (oldEntity.hasChanges(XdUserGroup::name)) json.name = entity.name
            if (oldEntity.hasChanges(XdUserGroup::description)) json.description = entity.description
            // The icon is sent only when it is present and changed, so a removed icon sets
            // nothing.
            if (entity.icon != null && oldEntity.hasChanges(XdUserGroup::icon))
                json.iconUrl = getIconDataURI(entity)
            if (entity.hasChanges(XdUserGroup::organizations)) json.organizations = getOrganizationsJSON(entity)
        }

    private fun getIconDataURI(group: XdUserGroup): String? =
        try {
            val icon = group.icon
            icon?.withContent {
                // The non-null assertion on mimeType throws inside the try, so a missing type is
                // logged below and returns null.
                DataURI(icon.mimeType!!, it).dataURI
            }
        } catch (e: Exception) {
            persistentLog.warn("Can't export icon", e)
            null
        }

    companion object {
        /**
         * Organizations without a hub UUID are dropped, so each returned entry carries only a
         * non-null id.
         */
        fun getOrganizationsJSON(group: XdUserGroup): List<OrganizationJSON> =
            group.organizations.toList()
                .filter { it.hubUuid != null }
                .map { organization -> OrganizationJSON().also { it.id = organization.hubUuid } }
    }
}
