/*
 * Collapses a group of users into one survivor and returns it. A guest or root user is chosen
 * first if present; otherwise the survivor is the not-to-be-deleted user with the most reported
 * issues, falling back to the first user. Each other user is merged or deleted with the survivor
 * as successor, according to its marker, and the survivor's merge marker is then cleared.
 */
package jetbrains.youtrack.ring.sync

import jetbrains.youtrack.api.user.userMergeHandlers
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.ring.hubUuid
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.size
import mu.KLogging

class RingUserMerger() {

    companion object : KLogging()

    @Suppress("ReturnCount")
    fun merge(all: Iterable<XdUser>): XdUser {
        findHolyCow(all)?.let { holyCow ->
            return performMerge(holyCow, all - holyCow)
        }

        val bestMatch = findOptimalMergeTarget(all)
        return performMerge(bestMatch, all - bestMatch)
    }

    private fun performMerge(target: XdUser, victims: Iterable<XdUser>): XdUser {
        // Merge is checked before delete. A victim with neither marker is only logged and stays as
        // it is.
        for (user in victims) {
            when {
                user.shouldBeMerged() -> {
                    logger.info("Merging user ${user.login} [${user.hubUuid}] into ${target.login} [${target.hubUuid}]")
                    userMergeHandlers.merge(user, target)
                }
                user.shouldBeDeleted() -> {
                    logger.info("Removing user ${user.login} [${user.hubUuid}] with a successor ${target.login} [${target.hubUuid}]")
                    userMergeHandlers.deleteWithSuccessor(user, target)
                }
                else -> logger.warn("User ${user.login} [${user.hubUuid}] has been selected for merge, but has no active merge marker")
            }
        }
        target.clearMergeMarker()
        return target
    }

    /**
     * Returns the first guest or root user in iteration order, or null.
     */
    private fun findHolyCow(users: Iterable<XdUser>) = users.find { user -> user.isGuest || user.root }

    private fun findOptimalMergeTarget(users: Iterable<XdUser>): XdUser {
        // sortedBy is stable and the last element is taken, so ties go to the later user: A=3,
        // B=5, C=5 reported issues picks C. If every user should be deleted, users.first() is
        // returned anyway.
        return users
            .filter { !it.shouldBeDeleted() }
            .sortedBy { user -> XdIssue.all().filter { it.reporter eq user }.size() }
            .lastOrNull()
            ?: users.first()
    }
}
