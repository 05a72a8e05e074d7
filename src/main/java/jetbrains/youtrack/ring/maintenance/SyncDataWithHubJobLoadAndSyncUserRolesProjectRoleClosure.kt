/*
 * Function object that wraps one Hub project role in RingProjectRole and resolves and syncs it
 * locally.
 */
package jetbrains.youtrack.ring.maintenance

import jetbrains.jetpass.rest.dto.ProjectRoleJSON
import jetbrains.youtrack.ring.sync.RingProjectRole

internal object SyncDataWithHubJobLoadAndSyncUserRolesProjectRoleClosure : (ProjectRoleJSON) -> Unit {

  override fun invoke(hubProjectRole: ProjectRoleJSON) {
    RingProjectRole(hubProjectRole).resolveAndSync()
  }
}
