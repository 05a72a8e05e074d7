/*
 * Mirrors Hub user-group events into local user groups and then re-syncs the users an update
 * affects. Each event first resolves and syncs the group itself. A "teams" change on a group that
 * is not the all-users group re-fetches each local member from Hub. A "parent" change gathers the
 * group and all nested subgroups and pulls their users with one Hub query. If that query reaches
 * the page size, the full sync job runs instead.
 */
package jetbrains.youtrack.ring.listeners.hub

import java.util.LinkedHashSet

import jetbrains.jetpass.api.authority.UserGroup
import jetbrains.jetpass.api.event.Event
import jetbrains.jetpass.client.Filter
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.ring.hubUuid
import jetbrains.youtrack.ring.client.ringApi
import jetbrains.youtrack.ring.maintenance.SyncDataWithHubJob
import jetbrains.youtrack.ring.sync.RingGroup
import jetbrains.youtrack.ring.sync.RingUser
import jetbrains.youtrack.spring.runtime.ServiceLocator

import kotlinx.dnq.query.toList

import mu.KLogging

class UserGroupHubEventListener : FilteringHubEventListener<UserGroup>(false) {
    override fun handleAdded(event: Event) {
        RingGroup(event.targetId).resolveAndSync()
    }

    override fun handleUpdated(event: Event) {
        val ringGroup = RingGroup(event.targetId)
        // The !! throws when the group cannot be resolved, so an update for an unresolvable group
        // fails here instead of being skipped.
        val teamGroup = ringGroup.resolveAndSync()!!
        if (!teamGroup.allUsersGroup) {
            if (event.changes.any { it.fieldName == "teams" }) syncTeamMembers(teamGroup)
        }
        if (event.changes.any { it.fieldName == "parent" }) syncGroupHierarchy(event.targetId)
    }

    private fun syncTeamMembers(teamGroup: XdUserGroup) {
        // Members with no Hub uuid are skipped silently; members whose uuid Hub does not return
        // are logged and skipped.
        teamGroup.users.toList().forEach { localUser ->
            val hubUuid = localUser.hubUuid
            if (hubUuid != null) {
                val ringUser = ringApi.userDAO.get(hubUuid)
                if (ringUser != null) {
                    RingUser(ringUser).resolveAndSync()
                } else {
                    logger.warn("Ignoring [${teamGroup.name}] group member ${localUser.login}, his uuid makes no sense in Hub")
                }
            }
        }
    }

    private fun syncGroupHierarchy(targetId: String) {
        val userGroup = ringApi.userGroupDAO.get(targetId)
        if (userGroup != null) {
            // A LinkedHashSet keeps traversal order and drops a group reached twice through the
            // hierarchy.
            val groups = LinkedHashSet<UserGroup>()
            collectGroups(groups, userGroup)
            val filter = Filter()
            // For groups with ids A and B, the query becomes "group: A or group: B".
            filter.query(groups.joinToString(separator = " or ") { "group: ${it.id}" })
            filter.top(USER_PAGE_SIZE)
            val userPage = ringApi.userDAO.client.getUserPage(filter, RingUser.SYNC_PARTIAL)
            // Total counts every match, not only the returned page. A total of 99 syncs those
            // users directly, while 100 or more starts the full job. The !! fails if Hub leaves
            // total unset.
            if (userPage.total!! < USER_PAGE_SIZE) {
                userPage.users.forEach { user -> RingUser(user).resolveAndSync() }
            } else {
                // Too many affected users for one page: run the full sync job instead
                ServiceLocator.getBean<SyncDataWithHubJob>().start()
            }
        }
    }

    /**
     * Depth-first: each group is added before its subgroups.
     */
    private fun collectGroups(result: MutableSet<UserGroup>, group: UserGroup) {
        result.add(group)
        group.subgroups.forEach { collectGroups(result, it) }
    }

    companion object : KLogging() {
        /**
         * Used both as the query's page limit and as the threshold for falling back to the full
         * sync job.
         */
        const val USER_PAGE_SIZE = 100
    }
}
