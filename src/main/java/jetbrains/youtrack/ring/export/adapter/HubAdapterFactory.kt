/*
 * Provides a Hub sync adapter for each kind of entity exported to Hub, with each getter routing
 * construction through fallback. Fallback reads ringConfig at call time: when Hub integration is
 * enabled and writable, it builds the real adapter, and otherwise it returns a NoopAdapter whose
 * export does nothing. Every call, including every read of the property forms below, creates a
 * fresh adapter instead of caching one. Callers can therefore use an adapter unconditionally,
 * because disabled or read-only setups quietly turn exports into no-ops.
 */
package jetbrains.youtrack.ring.export.adapter

import jetbrains.jetpass.rest.dto.UserGroupJSON
import jetbrains.jetpass.rest.dto.UserJSON
import jetbrains.youtrack.config.ringConfig
import jetbrains.youtrack.core.persistent.XdNotificationsConfig
import jetbrains.youtrack.core.persistent.XdOrganization
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.issue.XdProjectPin
import jetbrains.youtrack.core.persistent.user.XdAssignedRole
import jetbrains.youtrack.core.persistent.user.XdRole
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.security.DefaultRole
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.ssl.XdStorageEntry
import jetbrains.youtrack.persistent.XdApplicationMetaData
import jetbrains.youtrack.ring.export.AlreadyExportedResult
import jetbrains.youtrack.ring.export.dto.HubDtoBuilder
import jetbrains.youtrack.ring.export.dto.ProjectDtoBuilder
import org.springframework.stereotype.Component

@Component
class HubAdapterFactory {

    fun getUserAdapter(builder: HubDtoBuilder<in XdUser, out UserJSON>): HubSyncAdapter<XdUser> {
        return fallback { UserHubSyncAdapter(builder) }
    }

    fun getPinnedProjectsAdapter(): HubSyncAdapter<XdProjectPin> {
        return fallback { PinnedProjectHubSyncAdapter() }
    }

    fun getGroupAdapter(builder: HubDtoBuilder<in XdUserGroup, out UserGroupJSON>): HubSyncAdapter<XdUserGroup> {
        return fallback { GroupHubSyncAdapter(builder) }
    }

    fun getRoleAdapter(): HubSyncAdapter<XdRole> {
        return fallback { RoleHubSyncAdapter() }
    }

    fun getAssignedRoleAdapter(): HubSyncAdapter<XdAssignedRole> {
        return fallback { AssignedRoleHubSyncAdapter() }
    }

    fun getDefaultRoleAdapter(): HubSyncAdapter<DefaultRole> {
        return fallback { DefaultRoleHubSyncAdapter() }
    }

    fun getPermissionAdapter(): HubSyncAdapter<Permission> {
        return fallback { PermissionsHubSyncAdapter() }
    }

    fun getMetadataConfigAdapter(): HubSyncAdapter<XdApplicationMetaData> {
        return fallback { MetaDataHubSyncAdapter() }
    }

    fun getKeyStoreAdapter(): HubSyncAdapter<XdStorageEntry> {
        return fallback { KeyStoreHubSyncAdapter() }
    }

    fun getTrustStoreAdapter(): HubSyncAdapter<XdStorageEntry> {
        return fallback { TrustedCertificateHubSyncAdapter() }
    }

    fun getProjectAdapter(): HubSyncAdapter<XdProject> {
        return fallback { ProjectHubSyncAdapter(ProjectDtoBuilder(true)) }
    }

    fun getOrganizationAdapter(): HubSyncAdapter<XdOrganization> {
        return fallback { OrganizationHubSyncAdapter() }
    }

    fun getNotificationConfigAdapter(): HubSyncAdapter<XdNotificationsConfig> {
        // This needs two checks. Fallback must pass and the hub must be embedded, and otherwise
        // even an enabled, writable setup gets a no-op for notification settings.
        return fallback { if (ringConfig.hasEmbeddedHub) NotificationsConfigHubSyncAdapter() else NoopAdapter<XdNotificationsConfig>() }
    }

    // Property forms of the getters above
    @get:JvmName("pinnedProjectsAdapter") val pinnedProjectsAdapter get() = getPinnedProjectsAdapter()
    /**
     * These are plain getters with no backing field, so each read goes through fallback again and
     * may give a different adapter type if ringConfig has changed in between.
     */
    @get:JvmName("roleAdapter") val roleAdapter get() = getRoleAdapter()
    @get:JvmName("assignedRoleAdapter") val assignedRoleAdapter get() = getAssignedRoleAdapter()
    @get:JvmName("metadataConfigAdapter") val metadataConfigAdapter get() = getMetadataConfigAdapter()
    @get:JvmName("projectAdapter") val projectAdapter get() = getProjectAdapter()
    @get:JvmName("organizationAdapter") val organizationAdapter get() = getOrganizationAdapter()
    @get:JvmName("notificationConfigAdapter") val notificationConfigAdapter get() = getNotificationConfigAdapter()

    /**
     * The lambda is only invoked when the real adapter is chosen. For example, with isEnabled true
     * and isReadOnly true, no real adapter is constructed and a NoopAdapter is returned.
     */
    private fun <T> fallback(adapter: () -> HubSyncAdapter<T>): HubSyncAdapter<T> {
        return if (ringConfig.isEnabled && !ringConfig.isReadOnly) adapter() else NoopAdapter<T>()
    }

    /**
     * Export yields an AlreadyExportedResult without touching Hub. The inherited add, update and
     * remove likewise do nothing, and isExported reports true.
     */
    private class NoopAdapter<T> : HubSyncAdapter<T>() {
        override fun export(youtrackEntity: T) = AlreadyExportedResult("")
    }
}
