/*
 * Exposes the Hub integration settings as a REST entity backed by the stored ringSettings entity.
 * Three string fields are read and written through that entity. The other values are read-only and
 * computed on each read from the Hub config, the client factory's last connection test, the Hub
 * API status and the security implementation.
 */
package jetbrains.youtrack.ring.rest

import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.config.ringConfig
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.core.security.security
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.ring.client.hubApiStatus
import jetbrains.youtrack.ring.client.hubClientFactory
import jetbrains.youtrack.ring.persistence.ringSettings

import kotlinx.dnq.XdEntity

class HubIntegrationSettings : DatabaseEntity() {
    /**
     * Ties the string delegates below to the stored ringSettings entity.
     */
    override val xdEntity: XdEntity get() = ringSettings

    val internalUrl: String? by string()

    val url: String? by string()

    val serviceId: String? by string()

    val hasExternalHub: Boolean by readOnlyDelegate { !ringConfig.hasEmbeddedHub }
    val integrationStatus: String by readOnlyDelegate { hubClientFactory.lastConnectionTestResult.getMessage(true) }

    @Suppress("UNUSED")
    val connectionTestIsSuccessful: Boolean by readOnlyDelegate { hubClientFactory.lastConnectionTestResult.isSuccessful }

    val eventSyncStatus: String by readOnlyDelegate { hubApiStatus.get().getMessage(true) }

    val permissionManagementStatus: String by readOnlyDelegate { security.getImplementationName(true) }

    /**
     * Reading requires ADMIN_READ_APP and updating requires ADMIN_UPDATE_APP, both checked for the
     * logged-in user.
     */
    override fun isAccessible(): Boolean = security.hasPermission(loggedInUser, Permission.ADMIN_READ_APP)

    override fun canUpdate() = security.hasPermission(loggedInUser, Permission.ADMIN_UPDATE_APP)
}
