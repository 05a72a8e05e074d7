/*
 * Imports role definitions from the Hub accounts service: plain roles, then project roles, then
 * organization roles, each read as a single page and synced locally through resolveAndSync. apply
 * runs the three imports in that order with thread notifications suspended. It flushes before
 * marking the refactoring applied, so a failure in any import leaves it unmarked.
 */
package jetbrains.youtrack.ring.refactoring

import jetbrains.jetpass.client.Filter
import jetbrains.youtrack.core.flush
import jetbrains.youtrack.refactoring.XdRefactoring
import jetbrains.youtrack.refactoring.processInBatches
import jetbrains.youtrack.ring.client.hubClient
import jetbrains.youtrack.ring.ringNotificationsForThreadSuspend
import jetbrains.youtrack.ring.sync.RingOrganizationRole
import jetbrains.youtrack.ring.sync.RingProjectRole
import jetbrains.youtrack.ring.sync.RingRole

class RefactoringImportRolesFromHub : XdRefactoring() {
    private val client get() = hubClient.accountsClient

    override fun apply() {
        // The finally block turns suspension off again even if an import throws.
        ringNotificationsForThreadSuspend.on()
        try {
            importRoles()
            importUserRoles()
            importOrganizationRoles()

            // markApplied runs only if flush succeeds.
            flush()
            markApplied()
        } finally {
            ringNotificationsForThreadSuspend.off()
        }
    }

    private fun importRoles() {
        // topAll requests every role in one page, limited to the ROLE_PARTIAL field set.
        val rolesPage = client.roleClient.getRolePage(Filter().topAll(), RingRole.ROLE_PARTIAL)
        rolesPage.roles.forEach { RingRole(it).resolveAndSync() }
    }

    private fun importUserRoles() {
        val hubRolesPage = client.projectRoleClient.getProjectRolePage(Filter().topAll(), RingProjectRole.PROJECT_ROLE_PARTIAL)
        // Project roles are synced through processInBatches, unlike the plain roles above.
        processInBatches(hubRolesPage.projectroles) { hubProjectRole ->
            RingProjectRole(hubProjectRole).resolveAndSync()
        }
    }

    private fun importOrganizationRoles() {
        val hubRolesPage = client.organizationRoleClient.getOrganizationRolePage(Filter().topAll(), RingOrganizationRole.ORGANIZATION_ROLE_PARTIAL)
        processInBatches(hubRolesPage.organizationRoles) { hubOrganizationRole ->
            RingOrganizationRole(hubOrganizationRole).resolveAndSync()
        }
    }

}
