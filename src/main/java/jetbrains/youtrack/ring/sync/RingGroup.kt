/*
 * Brings one remote user group into the local store and returns the matching local group. The
 * remote group is either passed in or fetched by UUID with the fields in SYNC_PARTIAL.
 * resolveAndSync picks or creates the local group, then links it by hub UUID and syncs its
 * organizations. Last, it copies name, description, registered-users flag and icon, unless the
 * group is the all-users group.
 */
package jetbrains.youtrack.ring.sync

import java.io.ByteArrayInputStream
import jetbrains.jetpass.api.authority.UserGroup
import jetbrains.jetpass.client.FieldPartial
import jetbrains.jetpass.client.accounts.Partial
import jetbrains.jetpass.core.image.DataURI
import jetbrains.youtrack.core.persistent.XdPersistentFile
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.persistent.xdAllUsersGroup
import jetbrains.youtrack.persistent.icon
import jetbrains.youtrack.ring.hubUuid
import jetbrains.youtrack.ring.client.hubClient
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.isEmpty
import mu.KLogging

class RingGroup {
    private val remoteGroup: UserGroup?

    constructor(hubGroupUuid: String) {
        this.remoteGroup = hubClient.accountsClient.userGroupClient.getUserGroup(hubGroupUuid, SYNC_PARTIAL)
    }

    constructor(remoteGroup: UserGroup?) {
        this.remoteGroup = remoteGroup
    }

    fun resolveAndSync(): XdUserGroup? {
        if (remoteGroup == null) {
            return null
        }

        // When the merge iterable yields any candidates they are merged into one group. Otherwise
        // a group is found or created by the remote name.
        val merge = MergeIterable.group(remoteGroup)
        val group: XdUserGroup =
                if (merge.iterator().hasNext()) {
                    RingGroupMerger().merge(merge)
                } else {
                    createGroup(remoteGroup.name!!)
                }

        group.hubUuid = remoteGroup.id
        syncOrganizations(group.organizations, remoteGroup.organizations)

        // The all-users group keeps its own name, description and icon. Only its UUID and
        // organizations change.
        return if (group == xdAllUsersGroup) xdAllUsersGroup else syncGroupDetails(remoteGroup, group)
    }

    private fun createGroup(name: String): XdUserGroup {
        // Reuses a group that already has this name, so no duplicate name is created.
        val group = XdUserGroup.all().filter { xdGroup -> xdGroup.name.eq(name) }.firstOrNull()
        return group ?: XdUserGroup.new(name)
    }

    private fun syncGroupDetails(remoteGroup: UserGroup, localGroup: XdUserGroup): XdUserGroup {
        // The flag is only ever set here, never cleared when the remote group stops being the
        // registered-users group.
        if (remoteGroup.isRegisteredUsers) {
            localGroup.registeredUsersGroup = true
        }

        if (remoteGroup.name != localGroup.name) {
            // A rename applies only if no other group has the new name. Otherwise the old name
            // stays and a warning is logged.
            if (XdUserGroup.all().filter { xdGroup -> xdGroup.name.eq(remoteGroup.name) }.isEmpty) {
                localGroup.name = remoteGroup.name
            } else {
                logger.warn("User Group name " + remoteGroup.name + " is not unique in YouTrack and won't be applied")
            }
        }
        localGroup.description = remoteGroup.description
        localGroup.hubUuid = remoteGroup.id

        val iconUrl = remoteGroup.iconUrl
        // A missing or empty icon URL clears the local icon.
        if (iconUrl != null && iconUrl.isNotEmpty()) {
            try {
                val dataURI = DataURI(iconUrl)
                localGroup.icon = XdPersistentFile.new {
                    content = ByteArrayInputStream(dataURI.content)
                    name = "group.img"
                    mimeType = dataURI.mimeType
                }
            } catch (e: IllegalArgumentException) {
                logger.warn("Can't import group icon for group " + localGroup.name, e)
            }

        } else {
            localGroup.icon = null
        }

        return localGroup
    }


    companion object : KLogging() {
        /**
         * These are the remote fields fetched by the UUID constructor.
         */
        val SYNC_PARTIAL: FieldPartial<Partial.UserGroup> = Partial.userGroup(Partial.UserGroup.ID,
                Partial.UserGroup.ALIASES(Partial.Alias.ID, Partial.Alias.ACTION),
                Partial.UserGroup.NAME, Partial.UserGroup.DESCRIPTION, Partial.UserGroup.ICON_URL,
                Partial.UserGroup.AUTO_JOIN, Partial.UserGroup.ALL_USERS, Partial.UserGroup.REGISTERED_USERS,
                Partial.UserGroup.ORGANIZATIONS(Partial.Organization.ID))
    }

}
