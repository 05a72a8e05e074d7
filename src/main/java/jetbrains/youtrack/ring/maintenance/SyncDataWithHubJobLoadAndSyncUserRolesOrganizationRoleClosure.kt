/*
 * Function object that wraps one Hub organization role in RingOrganizationRole and resolves and
 * syncs it into local data.
 */
package jetbrains.youtrack.ring.maintenance

import jetbrains.jetpass.rest.dto.OrganizationRoleJSON
import jetbrains.youtrack.ring.sync.RingOrganizationRole

internal object SyncDataWithHubJobLoadAndSyncUserRolesOrganizationRoleClosure : (OrganizationRoleJSON) -> Unit {

  override fun invoke(hubOrganizationRole: OrganizationRoleJSON) {
    RingOrganizationRole(hubOrganizationRole).resolveAndSync()
  }
}
