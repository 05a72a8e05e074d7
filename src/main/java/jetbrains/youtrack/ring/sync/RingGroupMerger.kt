/*
 * Collapses a set of local user groups into one survivor: the public merge picks a target, the
 * private merge folds every other group into it, then clears the target's marker. Input must be
 * non-empty.
 */
package jetbrains.youtrack.ring.sync

import jetbrains.youtrack.api.user.userGroupMergeHandlers
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.persistent.xdAllUsersGroup
import kotlinx.dnq.query.size
import mu.KLogging

class RingGroupMerger {
    companion object : KLogging()

    fun merge(localGroups: Iterable<XdUserGroup>): XdUserGroup {
        /**
         * The all-users group always wins; otherwise the largest group not marked for deletion,
         * ties going to the later one (sizes 3, 5, 5 pick the second 5); if all are marked, the
         * first group.
         */
        val target = when {
            localGroups.contains(xdAllUsersGroup) -> xdAllUsersGroup
            else -> localGroups.filterNot {
                it.shouldBeDeleted()
            }.sortedBy { it.users.size() }.lastOrNull() ?: return localGroups.first()
        }

        val victims = localGroups.minus(target)
        merge(target, victims)
        return target
    }

    private fun merge(target: XdUserGroup, victims: Iterable<XdUserGroup>) {

        victims.forEach {
            when {
                // A group carrying both markers is merged, not deleted, because this case is
                // checked first.
                it.shouldBeMerged() -> {
                    logger.info("Merging user group ${it.name} into ${target.name}")
                    userGroupMergeHandlers.merge(it, target)
                }
                it.shouldBeDeleted() -> {
                    logger.info("Deleting user group ${it.name} with ${target.name} as a successor")
                    userGroupMergeHandlers.deleteWithSuccessor(it, target)
                }
                else -> {
                    logger.warn("User group ${it.name} has been selected for merge, but has no active merge marker")
                }
            }
        }
        // Runs after all victims are handled, so the survivor ends with no marker.
        target.clearMergeMarker()
    }
}
