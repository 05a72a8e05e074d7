/*
 * Converts a Permission into a PermissionJSON for Hub export. It copies the name, description,
 * key, operation and global flag, and maps the entity class to a localized group name. Implied
 * permissions are sent as bare PermissionJSON references that carry only their Hub id.
 */
package jetbrains.youtrack.ring.export.dto

import jetbrains.jetpass.rest.dto.PermissionJSON
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.ring.Localization
import jetbrains.youtrack.ring.getHubUuidNotNull

class PermissionHubDtoBuilder : HubDtoBuilder<Permission, PermissionJSON> {

    override fun build(entity: Permission): PermissionJSON {
        return PermissionJSON().also {
            it.name = entity.visibleName
            it.description = entity.description
            it.key = entity.key
            it.operation = entity.operation.toString()
            it.entityType = entity.getHubEntityTypeAlias()
            it.global = entity.isGlobal
            // Each implied permission becomes a stub holding just its Hub UUID, not a full nested
            // copy of that permission.
            it.impliedPermissions = entity.impliedPermissions.map { implied ->
                PermissionJSON().also {
                    it.id = getHubUuidNotNull(implied)
                }
            }
        }
    }

    /**
     * Some classes share a group: both IssueComment and ArticleComment map to the comment group.
     * Any class not listed falls back to its raw persistent class name.
     */
    private fun Permission.getHubEntityTypeAlias(): String =
        when (persistentClass) {
            "IssueWorkItem" -> Localization.permissionGroupWorkItem()
            "Report" -> Localization.permissionGroupReport()
            "ArticleComment" -> Localization.permissionGroupComment()
            "Visibility" -> Localization.permissionGroupVisibility()
            "Issue" -> Localization.permissionGroupIssue()
            "IssueComment" -> Localization.permissionGroupComment()
            "Article" -> Localization.permissionGroupArticle()
            "IssueAttachment" -> Localization.permissionGroupAttachment()
            "WatchFolder" -> Localization.permissionGroupWatchFolder()

            else -> persistentClass
        }

}
