// Stand-in for the host's Hub integration API: the interfaces the module implements and the host calls.
package jetbrains.youtrack.api.ring

import javax.ws.rs.client.ClientRequestContext
import javax.ws.rs.client.ClientResponseContext
import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.api.APIVersion
import jetbrains.jetpass.api.Service
import jetbrains.jetpass.client.accounts.BaseAccountsClient
import jetbrains.jetpass.dao.remote.api.RemoteServiceDAO
import jetbrains.jetpass.dao.remote.api.authority.RemoteAuthModuleDAO
import jetbrains.jetpass.dao.remote.api.authority.RemoteProjectTeamDAO
import jetbrains.jetpass.dao.remote.api.authority.RemoteUserDAO
import jetbrains.jetpass.dao.remote.api.authority.RemoteUserDetailsDAO
import jetbrains.jetpass.dao.remote.api.authority.RemoteUserGroupDAO
import jetbrains.jetpass.dao.remote.api.dashboard.RemoteDashboardDAO
import jetbrains.jetpass.dao.remote.api.dashboard.RemoteUserDashboardDAO
import jetbrains.jetpass.dao.remote.api.event.RemoteEventDAO
import jetbrains.jetpass.dao.remote.api.metrics.RemoteMetricsDAO
import jetbrains.jetpass.dao.remote.api.security.RemoteOrganizationDAO
import jetbrains.jetpass.dao.remote.api.security.RemoteOrganizationRoleDAO
import jetbrains.jetpass.dao.remote.api.security.RemotePermissionDAO
import jetbrains.jetpass.dao.remote.api.security.RemoteProjectDAO
import jetbrains.jetpass.dao.remote.api.security.RemoteProjectHelpdeskSettingsDAO
import jetbrains.jetpass.dao.remote.api.security.RemoteProjectRoleDAO
import jetbrains.jetpass.dao.remote.api.security.RemoteResourceDAO
import jetbrains.jetpass.dao.remote.api.security.RemoteRoleDAO
import jetbrains.jetpass.dao.remote.api.settings.RemoteProfileAttributePrototypeDAO
import jetbrains.jetpass.dao.remote.api.settings.RemoteSettingsDAO
import jetbrains.jetpass.dao.remote.api.ssl.RemoteCertificateDAO
import jetbrains.jetpass.dao.remote.api.ssl.RemoteKeyStoreDAO
import jetbrains.jetpass.dao.remote.api.widget.RemoteWidgetDAO
import jetbrains.jetpass.rest.dto.DetailsJSON
import jetbrains.youtrack.core.persistent.XdOrganization
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.spring.runtime.ServiceLocator

interface RingConfig {
    val hasEmbeddedHub: Boolean
    val isEnabled: Boolean
    val isBroken: Boolean
    val isReadOnly: Boolean
}

interface HubUuidResolver {
    fun resolveUserByAuthHeader(header: String?): ResolvedUser?
    fun resolveUser(hubUuid: String?): XdUser?

    class ResolvedUser(val user: XdUser?)
}

interface ReCaptcha {
    fun validate(reCaptchaResponse: String?)
    fun getCaptchaPublicKey(): String?
    fun isCaptchaSetUp(): Boolean
}

class CaptchaAuthException(message: String) : RuntimeException(message)

interface HubExportResult {
    val hubUuid: String?
    val hasError: Boolean
    val message: String
    val exception: Exception?
}

interface HubExportUserDataFactory {
    fun getUserDetails(user: XdUser): Iterable<DetailsJSON>
}

interface RingDataStore {
    fun getPermissionRingId(permission: Permission): String?
    fun getUserRingId(user: XdUser): String?
    fun getGroupRingId(userGroup: XdUserGroup): String?
    fun getProject(ringId: String): XdProject?
    fun getProjectRingId(project: XdProject): String?
    fun getProjectResourceId(project: XdProject): String?
    fun getProjectIconUrl(project: XdProject): String?
    fun getProjectDefaultIconUrl(project: XdProject): String
    fun getOrganizationRingId(organization: XdOrganization): String?
}

val ringDataStore: RingDataStore get() = ServiceLocator.getBean("ringDataStore") as RingDataStore

interface RingImporter {
    fun importUser(user: XdUser): XdUser
    fun importRole(role: Entity): Entity
    fun importGroup(group: XdUserGroup): XdUserGroup
    fun importProject(project: XdProject): XdProject
    fun importGroup(group: XdUserGroup, project: XdProject): XdUserGroup
    fun addToTeam(group: XdUserGroup, project: XdProject): XdUserGroup
    fun addToTeam(user: XdUser, project: XdProject): XdUser

    class ExportFailedException(val result: HubExportResult) : RuntimeException(result.message, result.exception)
}

interface RingOrganizationApi {
    fun getOrganizations(user: XdUser): Collection<XdOrganization>
}

interface RingUrls {
    val hubUrl: String
    fun getHubUserAvatarUrl(user: XdUser): String
    fun getAbsoluteHubUserAvatarUrl(user: XdUser): String
    fun getAbsoluteDefaultAvatarUrl(login: String): String
    fun getDefaultAvatarUrl(login: String): String
}

interface RingServiceDiscovery {
    fun allByType(name: String): Iterable<Service>
    fun firstByType(name: String): Service?
}

interface UserLicenseListener {
    fun licenseChanged(user: XdUser)
}

interface UserOrganizationMembershipListener {
    fun organizationsChanged(user: XdUser)
}

interface HubClientFilter {
    fun handleRequest(request: ClientRequestContext) {}
    fun handleResponse(request: ClientRequestContext, response: ClientResponseContext) {}
}

interface RingAPI {
    val eventDAO: RemoteEventDAO
    val serviceDAO: RemoteServiceDAO
    val resourceDAO: RemoteResourceDAO
    val projectRoleDAO: RemoteProjectRoleDAO
    val permissionDAO: RemotePermissionDAO
    val roleDAO: RemoteRoleDAO
    val userDAO: RemoteUserDAO
    val projectDAO: RemoteProjectDAO
    val userGroupDAO: RemoteUserGroupDAO
    val userDetailsDAO: RemoteUserDetailsDAO
    val authModuleDAO: RemoteAuthModuleDAO
    val settingsDAO: RemoteSettingsDAO
    val keyStoreDAO: RemoteKeyStoreDAO
    val certificateDAO: RemoteCertificateDAO
    val metricsDAO: RemoteMetricsDAO
    val widgetDAO: RemoteWidgetDAO
    val projectTeamDAO: RemoteProjectTeamDAO
    val dashboardDAO: RemoteDashboardDAO
    val organizationDAO: RemoteOrganizationDAO
    val organizationRoleDAO: RemoteOrganizationRoleDAO
    val profileAttributePrototypeDAO: RemoteProfileAttributePrototypeDAO
    val apiVersion: APIVersion
    val projectHelpdeskSettingsDAO: RemoteProjectHelpdeskSettingsDAO
    val userDashboardDAO: RemoteUserDashboardDAO
    val ringClient: BaseAccountsClient
}
