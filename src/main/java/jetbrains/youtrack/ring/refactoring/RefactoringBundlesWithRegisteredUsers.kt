/*
 * Refactoring that makes sure the "Registered Users" group exists in Hub and is synced. It then
 * marks every users bundle holding that group as containing all users, and removes the guest user
 * from bundle members. The steps run in order: export or resync, look up by name in Hub, update
 * bundles, flush, remove guest, then markApplied.
 */
package jetbrains.youtrack.ring.refactoring

import jetbrains.charisma.customfields.persistence.fields.XdUsersBundle
import jetbrains.charisma.service.getUserService
import jetbrains.youtrack.core.flush
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.refactoring.XdRefactoring
import jetbrains.youtrack.ring.export.dto.ExportGroupHubDtoBuilder
import jetbrains.youtrack.ring.export.hubAdapterFactory
import jetbrains.youtrack.ring.client.hubClient
import jetbrains.youtrack.ring.getHubUuid
import jetbrains.youtrack.ring.sync.RingGroup
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.query

class RefactoringBundlesWithRegisteredUsers : XdRefactoring() {
    override fun apply() {
        // A local group with no Hub uuid is exported to Hub, and one with a uuid is resynced; if
        // no local group is found, this step is skipped.
        XdUserGroup.find("Registered Users")?.let {
            val uuid = it.getHubUuid()
            if (uuid == null) {
                hubAdapterFactory.getGroupAdapter(ExportGroupHubDtoBuilder()).export(it)
            } else {
                RingGroup(uuid).resolveAndSync()
            }
        }
        // The group is looked up in Hub by name whichever branch ran above; if resolveAndSync
        // yields null, no bundle is changed.
        val ringGroup = hubClient.accountsClient
                .userGroupClient
                .getUserGroupByName("Registered Users", RingGroup.SYNC_PARTIAL)
                .let {
                    RingGroup(it).resolveAndSync()
                }
        ringGroup?.let {
            XdUsersBundle.query(XdUsersBundle::groups contains it).asSequence().forEach { bundle ->
                bundle.containsAllUsersGroup = true
                bundle.aggregatedUsers.clear()
            }
        }
        // Bundle changes are written before the guest queries run.
        flush()
        getUserService().guest.let { guest ->
            XdUsersBundle.query(XdUsersBundle::individuals contains guest).asSequence().forEach {
                it.individuals.remove(guest)
                it.aggregatedUsers.remove(guest)
                // Flushes after each bundle the guest is removed from.
                flush()
            }
            // This second pass covers bundles where the guest is only among the aggregated users,
            // not the individuals.
            XdUsersBundle.query(XdUsersBundle::aggregatedUsers contains guest).asSequence().forEach {
                it.aggregatedUsers.remove(guest)
            }
        }
        markApplied()
    }

}
