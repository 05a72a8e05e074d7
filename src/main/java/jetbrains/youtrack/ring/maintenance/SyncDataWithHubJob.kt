/*
 * Pulls user groups, project teams, users, organizations, roles and role assignments from Hub and
 * mirrors them into local data through the Ring* sync wrappers. run drives six steps in a fixed
 * order, and each step first fetches Hub DTOs and then syncs them inside a transaction. Groups,
 * teams, organizations and roles are synced item by item in this class, while users and role
 * assignments are handed to separate closure objects. Groups, teams and users are fetched in pages
 * of RING_PAGE_SIZE, and the other three lists in one request each. Progress goes to the inherited
 * status field, and results go to persistentLog.
 */
package jetbrains.youtrack.ring.maintenance

import jetbrains.jetpass.client.Filter
import jetbrains.jetpass.client.accounts.OrganizationClient
import jetbrains.jetpass.client.accounts.OrganizationRoleClient
import jetbrains.jetpass.client.accounts.ProjectRoleClient
import jetbrains.jetpass.client.accounts.ProjectTeamClient
import jetbrains.jetpass.client.accounts.RoleClient
import jetbrains.jetpass.client.accounts.UserClient
import jetbrains.jetpass.client.accounts.UserGroupClient
import jetbrains.jetpass.rest.dto.ProjectTeamJSON
import jetbrains.jetpass.rest.dto.UserGroupJSON
import jetbrains.jetpass.rest.dto.UserJSON
import jetbrains.youtrack.core.annotations.LocalScoped
import jetbrains.youtrack.core.flush
import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.core.revert
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.ring.client.hubClient
import jetbrains.youtrack.ring.persistence.persistentLog
import jetbrains.youtrack.ring.sync.RingGroup
import jetbrains.youtrack.ring.sync.RingOrganization
import jetbrains.youtrack.ring.sync.RingOrganizationRole
import jetbrains.youtrack.ring.sync.RingProjectRole
import jetbrains.youtrack.ring.sync.RingRole
import jetbrains.youtrack.ring.sync.RingTeam
import jetbrains.youtrack.ring.sync.RingUser
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.max
import mu.KLogging
import org.springframework.stereotype.Component

@Component
@LocalScoped
class SyncDataWithHubJob : HubIntegrationJob("hub-data-sync") {
  companion object : KLogging() {
    /**
     * Number of entries requested per Hub page; the paging loops also advance skip by this amount,
     * so each page is requested once.
     */
    private const val RING_PAGE_SIZE = 200
  }

  override val uiName: String get() = localizer.localizedMsg("SyncUsersWithHubJob.Sync")

  override val uiDescription: String get() = localizer.localizedMsg("SyncUsersWithHubJob.Sync_user_accounts_and_groups_with_Hub")

  /**
   * Read from hubClient on every access, using its long-timeout accounts client, so this job keeps
   * no client instance.
   */
  private val userClient: UserClient
    get () = hubClient.accountsClientWithLongTimeouts.userClient

  private val groupClient: UserGroupClient
    get () = hubClient.accountsClientWithLongTimeouts.userGroupClient

  private val teamClient: ProjectTeamClient
    get () = hubClient.accountsClientWithLongTimeouts.projectTeamClient

  private val organizationClient: OrganizationClient
    get () = hubClient.accountsClientWithLongTimeouts.organizationClient

  private val roleClient: RoleClient
    get () = hubClient.accountsClientWithLongTimeouts.roleClient

  private val projectRoleClient: ProjectRoleClient
    get () = hubClient.accountsClientWithLongTimeouts.projectRoleClient

  private val organizationRoleClient: OrganizationRoleClient
    get () = hubClient.accountsClientWithLongTimeouts.organizationRoleClient

  override val ordinal = 0

  /**
   * Per-item failures are caught inside each step, so an exception reaching this catch comes from
   * a fetch or transaction and skips all later steps.
   */
  override fun run() {
    try {
      loadAndSyncGroups()
      loadAndSyncTeams()
      loadAndSyncUsers()
      loadAndSyncOrganizations()
      loadAndSyncRoles()
      loadAndSyncUserRoles()
    } catch (e: Exception) {
      persistentLog.error("Failed to sync data with Hub", e)
    }

  }

  private fun loadAndSyncGroups() {
    status = "Syncing user groups"

    val ringGroups = loadGroups()
    // One transaction covers every group; flush follows each successful item, and a failing group
    // is reverted and logged while the loop goes on to the next.
    transactional {
      ringGroups.forEach { hubGroup ->
        try {
          RingGroup(hubGroup).resolveAndSync()
          flush()
        } catch (e: Exception) {
          revert()
          persistentLog.warn("Failed to sync user group ${hubGroup.name} with Hub", e)
        }
      }
    }

    // The count is the number loaded from Hub, including groups whose sync failed.
    persistentLog.info(ringGroups.size.toString() + " user groups synchronized with Hub")
  }

  /**
   * Requests pages of RING_PAGE_SIZE from offset 0 until Hub returns an empty page; for example,
   * 450 groups arrive as 200, 200 and 50, and the fourth request at skip 600 ends the loop.
   */
  private fun loadGroups(): Collection<UserGroupJSON> {
    var skip = 0
    val filter = Filter()
    filter.top(RING_PAGE_SIZE)
    filter.skip(skip)

    var page = groupClient.getUserGroupPage(filter, RingGroup.SYNC_PARTIAL)
    val ringUserGroups = HashSet<UserGroupJSON>()
    while (page.usergroups.isNotEmpty()) {
      ringUserGroups.addAll(page.usergroups)
      // If a later page request throws, loading stops and the groups gathered so far are returned;
      // a failure on the first request is not caught here and reaches run.
      try {
        skip += RING_PAGE_SIZE
        filter.skip(skip)
        page = groupClient.getUserGroupPage(filter, RingGroup.SYNC_PARTIAL)
      } catch (e: Throwable) {
        persistentLog.warn("Problems during loading user groups in youtrack (processed = ${skip - RING_PAGE_SIZE})", e)
        break
      }
    }

    return ringUserGroups
  }

  private fun loadAndSyncTeams() {
    status = "Syncing project teams"

    val projectTeams = loadTeams()
    transactional {
      projectTeams.forEach { hubTeam ->
        try {
          RingTeam(hubTeam).resolveAndSync()
          flush()
        } catch (e: Exception) {
          revert()
          persistentLog.warn("Failed to sync project team ${hubTeam.name} with Hub", e)
        }
      }
    }

    persistentLog.info(projectTeams.size.toString() + " project teams synchronized with Hub")
  }

  private fun loadTeams(): Collection<ProjectTeamJSON> {
    var skip = 0
    val filter = Filter()
    // Hub query that leaves out teams of the Global project, applied to every page request.
    filter.query("not project: Global")
    filter.top(RING_PAGE_SIZE)
    filter.skip(skip)

    var page = teamClient.getProjectTeamPage(filter,  RingTeam.TEAM_PARTIAL)

    val hubTeams = HashSet<ProjectTeamJSON>()
    while (page.projectteams.isNotEmpty()) {
      hubTeams.addAll(page.projectteams)
      try {
        skip += RING_PAGE_SIZE
        filter.skip(skip)
        page = teamClient.getProjectTeamPage(filter, RingTeam.TEAM_PARTIAL)
      } catch (e: Throwable) {
        persistentLog.warn("Problems during loading project teams in youtrack (processed = ${skip - RING_PAGE_SIZE})", e)
        break
      }
    }

    return hubTeams
  }

  private fun loadAndSyncUsers() {
    status = "Loading users"

    val users = loadUsers()

    status = "Syncing users"
    syncUsers(users)

    persistentLog.info(users.size.toString() + " users synced with Hub")
  }

  private fun loadUsers(): Collection<UserJSON> {
    var skip = 0

    val filter = Filter()
    filter.top(RING_PAGE_SIZE)
    filter.skip(skip)

    var page = userClient.getUserPage(filter, RingUser.SYNC_PARTIAL)
    val ringUsers = HashSet<UserJSON>()
    while (page.users.isNotEmpty()) {
      ringUsers.addAll(page.users)
      // Status is updated after each page, so progress shows while users load.
      status = ringUsers.size.toString() + " users loaded"
      try {
        skip += RING_PAGE_SIZE
        filter.skip(skip)
        page = userClient.getUserPage(filter, RingUser.SYNC_PARTIAL)
      } catch (e: Exception) {
        persistentLog.warn("Problems during loading users in youtrack (processed = ${skip - RING_PAGE_SIZE})", e)
        break
      }

    }

    return ringUsers
  }

  /**
   * Runs the per-user work in SyncDataWithHubJobSyncUsersClosure inside one transaction, passing a
   * shared counter that starts at 0, the batch size and the job itself.
   */
  private fun syncUsers(ringUsers: Collection<UserJSON>) {
    val processedUsers = AtomicReference<Int?>(0)
    val totalUsers = ringUsers.size
    // One unit per thousand users, with a minimum of 1: 500 users give 1 and 2500 give 2 by
    // integer division.
    val batchSize = max(1, ringUsers.size / 1000)

    transactional {
      SyncDataWithHubJobSyncUsersClosure(ringUsers, processedUsers, batchSize, totalUsers, this@SyncDataWithHubJob).invoke(it)
    }
  }


  private fun loadAndSyncOrganizations() {
    status = "Syncing organizations"
    // Fetched in one topAll request without paging, so an error here is not caught in this step
    // and ends run.
    val organizations = organizationClient.getOrganizationPage(
      Filter().topAll(),
      RingOrganization.SYNC_PARTIAL).organizations

    transactional {
      organizations.forEach { hubOrganization ->
        try {
          RingOrganization(hubOrganization).resolveAndSync()
          flush()
        } catch (e: Exception) {
          revert()
          persistentLog.warn("Failed to sync organization ${hubOrganization.name} with Hub", e)
        }

      }
    }

    persistentLog.info(organizations.size.toString() + " organizations synchronized with Hub")
  }

  private fun loadAndSyncRoles() {
    status = "Syncing roles"
    val roles = roleClient.getRolePage(
      Filter().topAll(),
      RingRole.ROLE_PARTIAL)
      .roles

    transactional {
      roles.forEach { hubRole ->
        try {
          RingRole(hubRole).resolveAndSync()
          flush()
        } catch (e: Exception) {
          revert()
          persistentLog.warn("Failed to sync role ${hubRole.name} with Hub", e)
        }

      }
    }

    persistentLog.info(roles.size.toString() + " roles synchronized with Hub")
  }

  /**
   * Project-role and organization-role assignments are both fetched before the transaction starts,
   * then synced together by SyncDataWithHubJobLoadAndSyncUserRolesClosure.
   */
  private fun loadAndSyncUserRoles() {
    status = "Syncing user roles"
    val projectRoles = projectRoleClient.getProjectRolePage(
      Filter().topAll(),
      RingProjectRole.PROJECT_ROLE_PARTIAL).projectroles
    val organizationRoles = organizationRoleClient.getOrganizationRolePage(
      Filter().topAll(),
      RingOrganizationRole.ORGANIZATION_ROLE_PARTIAL).organizationRoles

    transactional {
      SyncDataWithHubJobLoadAndSyncUserRolesClosure(projectRoles, organizationRoles).invoke(it)
    }

    // Logs the combined size of both lists as loaded from Hub, whether or not each item synced.
    persistentLog.info((projectRoles.size + organizationRoles.size).toString() + " user and group roles synchronized with Hub")
  }
}
