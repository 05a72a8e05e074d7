package jetbrains.youtrack.ring.maintenance

import jetbrains.exodus.database.TransientStoreSession
import jetbrains.jetpass.rest.dto.OrganizationRoleJSON
import jetbrains.jetpass.rest.dto.ProjectRoleJSON
import jetbrains.youtrack.core.flush
import jetbrains.youtrack.core.revert
import jetbrains.youtrack.refactoring.processInBatches
import jetbrains.youtrack.ring.persistence.persistentLog

/**
 * Syncs project and organization roles with Hub in batches; on failure the
 * transaction is reverted and a warning is written to the persistent log.
 */
internal class SyncDataWithHubJobLoadAndSyncUserRolesClosure(
    private val projectRoles: List<ProjectRoleJSON>,
    private val organizationRoles: List<OrganizationRoleJSON>,
) : (TransientStoreSession) -> Unit {
  /**
   * Both role lists share one flush at the end; any exception, including from flush, reverts the
   * session and is logged rather than rethrown, so the job carries on.
   */
  override operator fun invoke(it: TransientStoreSession) {
    try {
      projectRoles.processInBatches(action = SyncDataWithHubJobLoadAndSyncUserRolesProjectRoleClosure)
      organizationRoles.processInBatches(action = SyncDataWithHubJobLoadAndSyncUserRolesOrganizationRoleClosure)
      flush()
    } catch (e: Exception) {
      revert()
      persistentLog.warn("Failed to sync project roles with Hub", e)
    }
  }
}
