/*
 * Merges reporter users that share an email into the first reporter of each group via
 * helpdeskReporterService. Reporters are read sorted by email and collected in a running group
 * that is merged and flushed whenever the email changes. Any exception is logged and leaves the
 * refactoring unapplied.
 */
package jetbrains.youtrack.ring.refactoring

import jetbrains.youtrack.api.heldesk.helpdeskReporterService
import jetbrains.youtrack.core.flush
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserType
import jetbrains.youtrack.refactoring.XdRefactoring
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query
import kotlinx.dnq.query.sortedBy
import mu.KLogging

open class RefactoringMergeReportersWithSameEmails : XdRefactoring() {
    companion object : KLogging()

    override fun apply() {
        try {
            val allUsers = XdUser.all()
            // Sorted by email, so reporters sharing an email come in a row
            val usersIt = allUsers.query(XdUser::type eq XdUserType.REPORTER).sortedBy(XdUser::email).asSequence().iterator()

            val toMerge = arrayListOf<XdUser>()
            while (usersIt.hasNext()) {
                val next = usersIt.next()
                // A group closes when the email changes or is blank, so blank-email reporters are
                // never merged; for emails a, a, b the pair [a, a] is merged when b arrives. On
                // the first pass the group is empty, so nothing is merged.
                if (next.email.isNullOrBlank() || next.email != toMerge.firstOrNull()?.email) {
                    mergeUsers(toMerge)
                    toMerge.clear()
                    flush()
                }
                toMerge.add(next)
            }
            // Merges the last group, which the loop never closes.
            mergeUsers(toMerge)
            flush()
            markApplied()
        } catch (e: Exception) {
            logger.error("Failed to merge reporters in Hub", e)
        }
    }

    private fun mergeUsers(toMerge: List<XdUser>) {
        // The first reporter in the group is kept, and a group of one merges nothing.
        toMerge.drop(1).forEach { helpdeskReporterService.mergeReporter(it, toMerge[0]) }
    }
}
