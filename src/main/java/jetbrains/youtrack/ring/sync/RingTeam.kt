/*
 * Mirrors a Hub project team onto a local user group. The secondary constructor fetches the team
 * from Hub with the fields in TEAM_PARTIAL. resolveAndSync then finds or adopts a local group and
 * merges into it through RingGroupMerger. It renames the group unless that would clash, reconciles
 * its members with set differences, and finally syncs each of the team's project roles.
 */
package jetbrains.youtrack.ring.sync

import jetbrains.charisma.main.isEmpty
import jetbrains.jetpass.api.authority.ProjectTeam
import jetbrains.jetpass.client.FieldPartial
import jetbrains.jetpass.client.accounts.Partial
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.refactoring.processInBatches
import jetbrains.youtrack.ring.client.hubClient
import jetbrains.youtrack.ring.hubUuid
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.isEmpty
import kotlinx.dnq.query.toSet
import mu.KLogging

class RingTeam(private val team: ProjectTeam?) {
    constructor(hubTeamUuid: String) : this(hubClient.accountsClient.projectTeamClient.getProjectTeam(hubTeamUuid, TEAM_PARTIAL as FieldPartial))

    fun resolveAndSync(): XdUserGroup? {
        if (team == null) {
            return null
        }
        // A group already carrying this team's hubUuid wins; a same-named group is adopted only
        // when no group has that id.
        var localGroup = XdUserGroup.all().filter { it.hubUuid eq team.id }.firstOrNull()
        val namingConflict = XdUserGroup.all().filter { it.name eq team.name }
        if (localGroup == null) {
            localGroup = namingConflict.firstOrNull()
            if (localGroup != null) {
                logger.info("User group ${team.name} has been mapped to Hub team of the same name")
                localGroup.hubUuid = team.id
            }
        }
        val toMerge = MergeIterable.team(team)
        // With nothing to merge this returns null, though a group matched by name may already have
        // had its hubUuid set above.
        if (toMerge.isEmpty()) {
            return null
        }
        localGroup = RingGroupMerger().merge(toMerge)
        localGroup.hubUuid = team.id
        // Renames only when no group holds the Hub name, or the merged group is itself one of
        // them, so renaming never takes a name held by a different group.
        if (namingConflict.isEmpty || localGroup in namingConflict) {
            localGroup.name = team.name
        } else {
            logger.info("User group ${localGroup.name} won't be assigned a new name from Hub (${team.name}) to avoid name conflict")
        }

        val currentUsers = localGroup.users.toSet()
        // Hub users with no local XdUser of matching hubUuid are skipped; a null user list yields
        // an empty target, removing every current member.
        val hubMatchingUsers = team.users?.mapNotNull { hubUsr ->
            XdUser.filter { it.hubUuid eq hubUsr.id }.firstOrNull()
        }?.toSet() ?: setOf()

        // Example: current {a, b}, Hub {b, c} gives toAdd {c} and toRemove {a}.
        val toAdd = hubMatchingUsers - currentUsers
        val toRemove = currentUsers - hubMatchingUsers

        toAdd.processInBatches(batchSize = 25) {
            localGroup.users.add(it)
        }
        toRemove.processInBatches(batchSize = 25) {
            localGroup.users.remove(it)
        }

        team.projectRoles?.forEach {
            RingProjectRole(it.id).resolveAndSync()
        }
        return localGroup
    }

    companion object : KLogging() {

        val TEAM_PARTIAL: Partial<Partial.ProjectTeam> = Partial.projectTeam(
                Partial.ProjectTeam.ID,
                Partial.ProjectTeam.NAME,
                Partial.ProjectTeam.PROJECT(Partial.Project.ID),
                Partial.ProjectTeam.ALIASES(Partial.Alias.ID, Partial.Alias.ACTION),
                Partial.ProjectTeam.USERS(Partial.User.ID),
                Partial.ProjectTeam.PROJECT_ROLES(Partial.ProjectRole.ID)
        )
    }
}
