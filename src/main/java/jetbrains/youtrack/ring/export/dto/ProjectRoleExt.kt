/*
 * Extension helpers that turn persistent roles, projects, organizations, users and groups into Hub
 * references, and that grant project or organization roles through Hub clients. Each helper uses
 * the entity's stored Hub id when there is one. Otherwise it first exports the entity through the
 * matching adapter, so calling any helper can create that entity in Hub as a side effect.
 */
package jetbrains.youtrack.ring.export.dto

import jetbrains.jetpass.client.accounts.UserClient
import jetbrains.jetpass.client.accounts.UserGroupClient
import jetbrains.jetpass.rest.dto.OrganizationJSON
import jetbrains.jetpass.rest.dto.OrganizationRoleJSON
import jetbrains.jetpass.rest.dto.ProjectJSON
import jetbrains.jetpass.rest.dto.ProjectRoleJSON
import jetbrains.jetpass.rest.dto.RoleJSON
import jetbrains.youtrack.api.ring.ringDataStore
import jetbrains.youtrack.core.persistent.XdOrganization
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdRole
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.ring.export.hubAdapterFactory
import jetbrains.youtrack.ring.hubUuid

fun XdRole.toHubRole(): RoleJSON =
    RoleJSON().also {
        it.id = this.hubUuid ?: hubAdapterFactory.roleAdapter.export(this).hubUuid
    }

fun XdProject.toHubProject(): ProjectJSON {
    return ProjectJSON().also {
        // Projects take their id from ringDataStore rather than hubUuid, and export runs only when
        // that lookup returns null.
        it.id = ringDataStore.getProjectRingId(this) ?: hubAdapterFactory.projectAdapter.export(this).hubUuid
    }
}

fun XdOrganization.toHubOrganization(): OrganizationJSON {
    return OrganizationJSON().also {
        it.id = this.hubUuid ?: hubAdapterFactory.organizationAdapter.export(this).hubUuid
    }
}

/**
 * The role is granted on the user's Hub id; if export still yields no id, the !! throws
 * NullPointerException before any role is added.
 */
fun UserClient.addRoleToUser(user: XdUser, roleDto: ProjectRoleJSON) =
    getProjectRolesClient(user.hubUuid ?: hubAdapterFactory.getUserAdapter(ExportUserHubDtoBuilder()).export(user).hubUuid!!).addProjectRole(roleDto)


fun UserGroupClient.addRoleToGroup(group: XdUserGroup, roleDto: ProjectRoleJSON) =
    getProjectrolesClient(group.hubUuid ?: hubAdapterFactory.getGroupAdapter(ExportGroupHubDtoBuilder()).export(group).hubUuid!!).addProjectRole(roleDto)


/**
 * Uses the same id fallback as the project-role overload, but returns the organization role that
 * the client hands back.
 */
fun UserClient.addRoleToUser(user: XdUser, roleDto: OrganizationRoleJSON): OrganizationRoleJSON {
    return getOrganizationRolesClient(user.hubUuid
        ?: hubAdapterFactory.getUserAdapter(ExportUserHubDtoBuilder()).export(user).hubUuid!!).addOrganizationRole(roleDto)
}

fun UserGroupClient.addRoleToGroup(group: XdUserGroup, roleDto: OrganizationRoleJSON): OrganizationRoleJSON {
    return getOrganizationRolesClient(group.hubUuid
        ?: hubAdapterFactory.getGroupAdapter(ExportGroupHubDtoBuilder()).export(group).hubUuid!!).addOrganizationRole(roleDto)
}
