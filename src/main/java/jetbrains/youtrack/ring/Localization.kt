/*
 * Provides the localized labels for the Hub permission groups and the error message shown when a
 * captcha check fails. Each label is a function delegated to localize0 with its message key, and
 * the captcha message is a LocalizationObject created once, on first access.
 */
package jetbrains.youtrack.ring

import jetbrains.youtrack.api.l10n.LocalizationMessagesContainer
import jetbrains.youtrack.api.l10n.localize0
import jetbrains.youtrack.core.l10n.LocalizationObject

object Localization: LocalizationMessagesContainer {
    /**
     * Callers invoke the property, for example permissionGroupIssue(), to get the text for the
     * key.
     */
    val permissionGroupIssue: () -> String by localize0("PermissionHubDtoBuilder.Issue")
    val permissionGroupAttachment: () -> String by localize0("PermissionHubDtoBuilder.Attachment")
    val permissionGroupComment: () -> String by localize0("PermissionHubDtoBuilder.Issue_comment")
    val permissionGroupArticle: () -> String by localize0("PermissionHubDtoBuilder.Article")
    val permissionGroupWorkItem: () -> String by localize0("PermissionHubDtoBuilder.Issue_work_item")
    val permissionGroupReport: () -> String by localize0("PermissionHubDtoBuilder.Report")
    val permissionGroupWatchFolder: () -> String by localize0("PermissionHubDtoBuilder.Watch_folder")
    val permissionGroupVisibility: () -> String by localize0("PermissionHubDtoBuilder.Visibility")

    /**
     * The key is wrapped only once, on first read, and the same object is returned from then on.
     */
    val captchaNotPassedError: LocalizationObject by lazy {
        LocalizationObject("Helpdesk.captcha_not_passed_error")
    }
}
