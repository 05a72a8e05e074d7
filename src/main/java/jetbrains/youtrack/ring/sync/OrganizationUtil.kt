/*
 * Makes the local organization collection match the remote list by hub UUID: linked local entries
 * absent remotely are removed, and remote IDs not yet linked are added from existing
 * organizations.
 */
package jetbrains.youtrack.ring.sync

import jetbrains.jetpass.api.security.Organization
import jetbrains.youtrack.core.persistent.XdOrganization
import jetbrains.youtrack.ring.hubUuid
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.query.asIterable
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull

fun syncOrganizations(localOrgs: XdMutableQuery<XdOrganization>, remoteOrgs: Iterable<Organization>?) {
    // A null remote list counts as empty, so every local organization with a hub UUID is removed.
    val remoteIds = (remoteOrgs ?: emptyList<Organization>()).map { it.id }.toSet()

    val localIds = LinkedHashSet<String?>()
    // Local organizations without a hub UUID are never removed or counted.
    localOrgs.asIterable().filter { it.hubUuid != null }.forEach { localOrg ->
        val localId = localOrg.hubUuid
        localIds.add(localId)
        if (!remoteIds.contains(localId)) {
            localOrgs.remove(localOrg)
        }
    }

    for (remoteId in remoteIds) {
        if (!localIds.contains(remoteId)) {
            val localOrg = XdOrganization.filter { xdOrg -> xdOrg.hubUuid.eq(remoteId) }.firstOrNull()
            // Only an existing, non-removed organization without the all-users group is added; an
            // unknown remote ID is skipped.
            if (localOrg != null && !localOrg.isRemoved && !localOrg.containsAllUsersGroup) {
                localOrgs.add(localOrg)
            }
        }
    }
}
