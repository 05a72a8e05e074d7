/*
 * Renames the reporter role that carries the server-locale name to the default reporter name and
 * description, then pushes it through the hub role adapter.
 */
package jetbrains.youtrack.ring.refactoring

import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.core.persistent.user.XdRole
import jetbrains.youtrack.core.security.DefaultRole
import jetbrains.youtrack.refactoring.XdRefactoring
import jetbrains.youtrack.ring.export.hubAdapterFactory
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.isEmpty
import kotlinx.dnq.query.query

open class RefactoringRenameReporterToIssueCreator2 : XdRefactoring() {
    override fun apply() {
        val hubRoleName = DefaultRole.REPORTER.roleName
        // If a role already has the default reporter name, no rename happens, so two roles never
        // end up with that name here.
        val hubRoleMissing = XdRole.query(XdRole::name eq hubRoleName).isEmpty
        if (hubRoleMissing) {
            // Rename the localized reporter role only while it still has the default reporter permissions
            val reporterRoleName = localizer.localizedMsgInServerLocale("youtrack.role.reporter")
            val reporterRole = XdRole.query(XdRole::name eq reporterRoleName).firstOrNull()
            if (reporterRole != null) {
                // Comparing sets ignores permission order and duplicates, but a role with any
                // permission added or removed keeps its name.
                if (reporterRole.permissions.toSet() == DefaultRole.REPORTER.permissions.toSet()) {
                    reporterRole.name = hubRoleName
                    reporterRole.description = DefaultRole.REPORTER.description
                    hubAdapterFactory.roleAdapter.update(reporterRole)
                }
            }
        }
        // Reached on every path, including the skipped ones.
        markApplied()
    }
}
