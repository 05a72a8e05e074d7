/*
 * Mirrors user group additions, updates and removals to Hub through group adapters from
 * hubAdapterFactory, each driven by a DTO builder. Groups that are teams are skipped on add, plain
 * update and remove. When a group's teamProjects changed and are now empty, it is either exported
 * anew as a plain group with its users or deleted.
 */
package jetbrains.youtrack.ring.listeners.db

import jetbrains.jetpass.rest.dto.UserGroupJSON
import jetbrains.jetpass.rest.dto.UserJSON
import jetbrains.youtrack.api.user.userGroupMergeHandlers
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.persistent.icon
import jetbrains.youtrack.ring.hubUuid
import jetbrains.youtrack.ring.isTeam
import jetbrains.youtrack.ring.export.dto.ExportGroupHubDtoBuilder
import jetbrains.youtrack.ring.export.dto.UpdateGroupHubDtoBuilder
import jetbrains.youtrack.ring.export.hubAdapterFactory
import kotlinx.dnq.query.isEmpty
import kotlinx.dnq.query.toList
import kotlinx.dnq.util.hasChanges

class UserGroupEntityListener : HubReplicatingEntityAdapter<XdUserGroup>() {
    override fun added(added: XdUserGroup) {
        added.apply {
            if (!isTeam) {
                hubAdapterFactory.getGroupAdapter(ExportGroupHubDtoBuilder()).export(this)
            }
        }
    }

    override fun updated(old: XdUserGroup, current: XdUserGroup) {
        // This branch is checked before isTeam, so it handles the group even though it was a team
        // until this change.
        if (old.hasChanges(XdUserGroup::teamProjects) && current.teamProjects.isEmpty) {
               if (userGroupMergeHandlers.hasUsages(current)) {
                   // Clears the stored Hub id before add, so the exported group carries no earlier
                   // Hub id.
                   current.hubUuid = null
                   hubAdapterFactory.getGroupAdapter(object : ExportGroupHubDtoBuilder() {
                       override fun build(entity: XdUserGroup): UserGroupJSON =
                           super.build(entity).apply {
                               // Replaces the exported user list with stubs holding only each
                               // member's hubUuid.
                               users = entity.users.toList().map { UserJSON().apply { id = it.hubUuid } }
                           }
                   }).add(current)
               } else {
                   // If no merge handler uses the group, it is deleted instead of being exported.
                   current.delete()
               }
        } else if (!current.isTeam) {
            // The builder is given the old entity, so the update is built with the state before
            // the change at hand.
            hubAdapterFactory.getGroupAdapter(UpdateGroupHubDtoBuilder(old)).update(current)
        }
    }

    /**
     * True when any of these seven properties changed; edits to anything else, such as the member
     * list, return false.
     */
    override fun areChangesInterestingForHub(old: XdUserGroup, current: XdUserGroup): Boolean {
        return old.hasChanges(XdUserGroup::name) ||
                old.hasChanges(XdUserGroup::description) ||
                old.hasChanges(XdUserGroup::addNewUser) ||
                old.hasChanges(XdUserGroup::grantedRoles) ||
                old.hasChanges(XdUserGroup::icon) ||
                old.hasChanges(XdUserGroup::teamProjects) ||
                old.hasChanges(XdUserGroup::organizations)
    }

    override fun removed(removed: XdUserGroup) {
        removed.apply {
            if (!isTeam) {
                hubAdapterFactory.getGroupAdapter(ExportGroupHubDtoBuilder()).remove(this)
            }
        }
    }
}
