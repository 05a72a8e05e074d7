package jetbrains.youtrack.ring.sync

import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.ring.hubUuid

import kotlinx.dnq.query.FilteringContext
import kotlinx.dnq.query.XdSearchingNode

// Matches the local group bound to the given Hub id.
internal class RingUserDoSyncGroupsLocalGroupClosure(private val remoteId: String) : (FilteringContext, XdUserGroup) -> XdSearchingNode {
    override fun invoke(filter: FilteringContext, group: XdUserGroup) = filter.run { group.hubUuid eq remoteId }
}
