/*
 * Exports YouTrack user groups to Hub and keeps the Hub id on each group through setHubUuid. add
 * links the all-users group to the Hub root group and creates any other group from the dtoBuilder
 * output. On an HTTP 409 conflict, add first looks for a Hub group with the same name and links to
 * it. Failing that, it looks for a project team whose name matches without regard to case. A
 * matching team in the global project causes a rename and a recursive retry, while any other
 * matching team is linked and becomes the group's team project. update and remove refuse or skip
 * team groups and go through userGroupDAO.
 */
package jetbrains.youtrack.ring.export.adapter

import javax.ws.rs.WebApplicationException

import jetbrains.jetpass.api.authority.ProjectTeam
import jetbrains.jetpass.api.authority.UserGroup
import jetbrains.jetpass.client.Filter
import jetbrains.jetpass.client.accounts.ProjectTeamClient
import jetbrains.jetpass.client.accounts.UserGroupClient
import jetbrains.jetpass.dao.api.DataAccessException
import jetbrains.jetpass.dao.api.ItemNotFoundException
import jetbrains.jetpass.pojo.api.authority.UserGroupImpl
import jetbrains.jetpass.rest.dto.UserGroupJSON
import jetbrains.youtrack.api.ring.HubExportResult
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.ring.cache.HubUuidCache
import jetbrains.youtrack.ring.client.hubClient
import jetbrains.youtrack.ring.client.ringApi
import jetbrains.youtrack.ring.export.FailureExportResult
import jetbrains.youtrack.ring.export.SuccessExportResult
import jetbrains.youtrack.ring.export.dto.HubDtoBuilder
import jetbrains.youtrack.ring.getHubUuidNotNull
import jetbrains.youtrack.ring.isTeam
import jetbrains.youtrack.ring.setHubUuid
import jetbrains.youtrack.spring.runtime.ServiceLocator

import mu.KLogging

import org.apache.commons.lang3.RandomStringUtils

class GroupHubSyncAdapter(dtoBuilder: HubDtoBuilder<in XdUserGroup, out UserGroupJSON>) : XdEntityHubSyncAdapter<XdUserGroup>() {
    private val dtoBuilder: HubDtoBuilder<in XdUserGroup, out UserGroupJSON> = dtoBuilder
    private val groupClient: UserGroupClient
        get() = hubClient.accountsClient.userGroupClient
    /**
     * Team lookups use the accounts client with long timeouts, because all teams are fetched in
     * one page.
     */
    private val teamsClient: ProjectTeamClient
        get() = hubClient.accountsClientWithLongTimeouts.projectTeamClient

    public override fun add(youtrackEntity: XdUserGroup): HubExportResult {
        // Keeps the WebApplicationException for the final failure result when no conflict
        // resolution applies.
        var exception: Exception? = null
        try {
            // The all-users group is never created in Hub; it is linked to the existing root
            // group.
            if (youtrackEntity.allUsersGroup) {
                return retry {
                    linkExistingGroup(youtrackEntity, ringApi.userGroupDAO.getRootUserGroup())
                }
            } else {
                val json: UserGroupJSON = dtoBuilder.build(youtrackEntity)
                val groupId = retry {
                    // A null id throws here and ends in the generic failure result below.
                    groupClient.createUserGroup(json, null).id!!
                }
                youtrackEntity.setHubUuid(groupId)
                return SuccessExportResult(groupId, "User group " + youtrackEntity.name + " exported into Hub")
            }
        } catch (e: WebApplicationException) {
            exception = e
            // Only 409 is resolved; any other status falls through to the final failure result.
            if (e.getResponse().getStatus() == 409) {
                val groupFilter = Filter()
                        .query("name: {" + youtrackEntity.name + "}")
                val groups = groupClient.getUserGroupPage(groupFilter, null).items
                if (!groups.isEmpty()) {
                    // If several groups match, the first one is linked.
                    return linkExistingGroup(youtrackEntity, groups[0])
                } else {
                    val teamFilter = Filter().top(Int.MAX_VALUE)
                    val teams = teamsClient.getProjectTeamPage(teamFilter, null).items
                    // The comparison is case-insensitive, so group "qa" matches team "QA".
                    val team = teams.stream().filter { pt -> pt.name?.lowercase() == youtrackEntity.name.lowercase() }.findFirst().orElse(null)
                    if (team != null) {
                        if (team.project?.id == GLOBAL_PROJECT_UUID) {
                            // For example, "Developers" becomes "Developers" plus a space and 5
                            // random letters. The new name stays on the entity and add runs again,
                            // repeating for as long as conflicts with global teams continue.
                            youtrackEntity.name = youtrackEntity.name + " " + RandomStringUtils.randomAlphabetic(5)
                            return add(youtrackEntity)
                        } else {
                            return linkExistingTeam(youtrackEntity, team)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // An exception thrown while resolving a 409 above is not caught here; it propagates to
            // the caller.
            return FailureExportResult("Following user group cannot be exported to Hub: " + youtrackEntity.name, e)
        }
        return FailureExportResult("Following user group cannot be exported to Hub: " + youtrackEntity.name, exception)
    }

    private fun linkExistingGroup(group: XdUserGroup, hubGroup: UserGroup): HubExportResult {
        val ringId = hubGroup.id
        // The uuid is set before the update, so the link holds even if the update fails.
        group.setHubUuid(ringId)
        // Only the name and description are sent, overwriting those of the Hub group.
        val groupImpl = UserGroupImpl()
        try {
            groupImpl.name = group.name
            groupImpl.description = group.description
            ringApi.userGroupDAO.update(ringId, groupImpl)
        } catch (e: DataAccessException) {
            // A DataAccessException only logs a warning; the result is still success.
            logger.warn("Failed to update " + group.name + " in Hub, will just link it")
        }
        return SuccessExportResult(ringId, "User group " + group.name + " linked to Hub user group " + hubGroup.name)
    }

    private fun linkExistingTeam(group: XdUserGroup, hubTeam: ProjectTeam): HubExportResult {
        group.setHubUuid(hubTeam.id)
        // The previous team projects are replaced by the project of the Hub team, if the cache
        // knows it; otherwise the list stays empty.
        group.teamProjects.clear()
        val cache = ServiceLocator.getBean<HubUuidCache>()
        val project: XdProject? = cache.getProject(hubTeam.project.id)
        if (project != null) group.teamProjects.add(project)
        return SuccessExportResult(hubTeam.id, "User group " + group.name + " linked to Hub project team " + hubTeam.name)
    }

    public override fun update(youtrackEntity: XdUserGroup) {
        // Groups for which isTeam is true are not updated in Hub.
        if (!youtrackEntity.isTeam) {
            ringApi.userGroupDAO.update(youtrackEntity.getHubUuidNotNull(), dtoBuilder.build(youtrackEntity))
        }
    }

    public override fun remove(youtrackEntity: XdUserGroup) {
        if (youtrackEntity.isTeam) {
            throw IllegalStateException(youtrackEntity.name + " is a project team and cannot be removed directly")
        }
        try {
            ringApi.userGroupDAO.delete(youtrackEntity.getHubUuidNotNull())
        } catch (e: ItemNotFoundException) {
            // A group already absent from Hub counts as removed.
            logger.trace("No user group in Hub, nothing to remove", e)
        }
    }

    companion object : KLogging() {
        /**
         * Compared with the project id of a matched team to detect the global project.
         */
        const val GLOBAL_PROJECT_UUID = "0"
    }
}
