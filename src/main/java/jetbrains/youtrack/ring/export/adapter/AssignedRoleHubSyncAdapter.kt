/*
 * Mirrors YouTrack role assignments into Hub, where each assignment joins a role, a holder (a user
 * or a group) and a scope (an organization or a project). add builds a Hub DTO for the scope and
 * attaches it to the holder through the user or group client. It then stores the returned Hub id
 * on the entity. update sends the same DTO again, and remove deletes by the stored id.
 */
package jetbrains.youtrack.ring.export.adapter

import javax.ws.rs.NotFoundException

import jetbrains.jetpass.client.accounts.UserClient
import jetbrains.jetpass.client.accounts.UserGroupClient
import jetbrains.jetpass.rest.dto.OrganizationRoleJSON
import jetbrains.jetpass.rest.dto.ProjectJSON
import jetbrains.jetpass.rest.dto.ProjectRoleJSON
import jetbrains.youtrack.api.ring.HubExportResult
import jetbrains.youtrack.core.persistent.XdOrganization
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdAssignedRole
import jetbrains.youtrack.core.persistent.user.XdAuthorityHolder
import jetbrains.youtrack.core.persistent.user.XdOrganizationScope
import jetbrains.youtrack.core.persistent.user.XdProjectScope
import jetbrains.youtrack.core.persistent.user.XdRole
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.ring.client.hubClient
import jetbrains.youtrack.ring.export.FailureExportResult
import jetbrains.youtrack.ring.export.SuccessExportResult
import jetbrains.youtrack.ring.export.dto.addRoleToGroup
import jetbrains.youtrack.ring.export.dto.addRoleToUser
import jetbrains.youtrack.ring.export.dto.toHubOrganization
import jetbrains.youtrack.ring.export.dto.toHubProject
import jetbrains.youtrack.ring.export.dto.toHubRole
import jetbrains.youtrack.ring.hubUuid
import jetbrains.youtrack.ring.hubUuidNotNull
import jetbrains.youtrack.ring.impl.hubGlobalProjectUuid

import mu.KLogging

open class AssignedRoleHubSyncAdapter : XdEntityHubSyncAdapter<XdAssignedRole>() {
    companion object : KLogging()

    /**
     * The client is looked up through hubClient every time this property is read, not kept in a
     * field.
     */
    private val userClient: UserClient
        get() = hubClient.accountsClient.userClient

    private val groupClient: UserGroupClient
        get() = hubClient.accountsClient.userGroupClient

    override fun add(youtrackEntity: XdAssignedRole): HubExportResult {
        try {
            // An organization scope becomes an organization role. Every other scope, including a
            // null project, becomes a project role.
            val createdRole = when (val scope = youtrackEntity.scope) {
                is XdOrganizationScope -> {
                    val roleDto = toOrganizationRoleDto(youtrackEntity.role, scope.organization)
                    // retry wraps only the Hub call. If Hub returns no id, id!! throws, and the
                    // catch below reports a failure. The saved hubUuid is what remove later uses
                    // to find this role in Hub.
                    retry { createOrganizationRole(youtrackEntity.holder, roleDto) }.id!!.apply {
                        youtrackEntity.hubUuid = this
                    }
                }
                else -> {
                    val roleDto = toProjectRoleDto(youtrackEntity.role, (scope as? XdProjectScope)?.project)
                    retry { createProjectRole(youtrackEntity.holder, roleDto) }.id!!.apply {
                        youtrackEntity.hubUuid = this
                    }
                }
            }
            return SuccessExportResult(createdRole, "UserRole ${youtrackEntity.role.name} exported into Hub")
        } catch (e: Exception) {
            // Any exception from building the DTO, calling Hub or reading the id becomes a
            // FailureExportResult instead of propagating.
            return FailureExportResult("The following role cannot be exported to hub: ${youtrackEntity.role.name} in scope ${youtrackEntity.scope.debugDescription}", e)
        }
    }


    /**
     * Dispatches on the holder type. A holder that is neither an XdUser nor an XdUserGroup throws
     * IllegalArgumentException.
     */
    private fun createProjectRole(holder: XdAuthorityHolder, roleDto: ProjectRoleJSON): ProjectRoleJSON {
        return when (holder) {
            is XdUser -> {
                userClient.addRoleToUser(holder, roleDto)
            }
            is XdUserGroup -> {
                groupClient.addRoleToGroup(holder, roleDto)
            }
            else -> throw IllegalArgumentException("Can't add role to $holder")
        }
    }

    private fun createOrganizationRole(holder: XdAuthorityHolder, roleDto: OrganizationRoleJSON): OrganizationRoleJSON {
        return when (holder) {
            is XdUser -> {
                userClient.addRoleToUser(holder, roleDto)
            }
            is XdUserGroup -> {
                groupClient.addRoleToGroup(holder, roleDto)
            }
            else -> throw IllegalArgumentException("Can't add role to $holder")
        }
    }

    private fun toProjectRoleDto(role: XdRole, project: XdProject?): ProjectRoleJSON {
        return ProjectRoleJSON().also {
            it.role = role.toHubRole()
            // With no project, the role is bound to the global project, referenced only by its
            // uuid.
            it.project = (project?.toHubProject()) ?: ProjectJSON().apply {
                id = hubGlobalProjectUuid
            }
        }
    }

    private fun toOrganizationRoleDto(role: XdRole, organization: XdOrganization): OrganizationRoleJSON {
        return OrganizationRoleJSON().also {
            it.role = role.toHubRole()
            it.organization = organization.toHubOrganization()
        }
    }

    /**
     * Unlike add, this has no retry and no try/catch. It discards the returned role, so hubUuid
     * stays unchanged, and Hub errors reach the caller.
     */
    override fun update(youtrackEntity: XdAssignedRole) {

        when (val scope = youtrackEntity.scope) {
            is XdOrganizationScope -> {
                createOrganizationRole(youtrackEntity.holder, toOrganizationRoleDto(youtrackEntity.role, scope.organization))
            }
            else -> {
                createProjectRole(youtrackEntity.holder, toProjectRoleDto(youtrackEntity.role, (scope as? XdProjectScope)?.project))
            }
        }

    }

    /**
     * Both scope kinds are removed through the project-roles clients, using the holder's and the
     * assignment's Hub ids. A holder that is neither a user nor a group leads to no call.
     */
    override fun remove(youtrackEntity: XdAssignedRole) {
        val holder = youtrackEntity.holder

        try {

            when (holder) {
                is XdUser -> {
                    userClient.getProjectRolesClient(holder.hubUuidNotNull).removeProjectRole(youtrackEntity.hubUuidNotNull)
                }
                is XdUserGroup -> {
                    groupClient.getProjectrolesClient(holder.hubUuidNotNull).removeProjectRole(youtrackEntity.hubUuidNotNull)
                }
            }
        } catch (e: NotFoundException) {
            // A NotFoundException means Hub no longer has the role, so it is only logged. Other
            // exceptions propagate.
            logger.info { "Role ${youtrackEntity.hubUuidNotNull} was already removed in hub" }
        }

    }


}
