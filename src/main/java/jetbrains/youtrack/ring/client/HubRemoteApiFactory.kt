/*
 * Builds the Hub remote API and publishes it as the lazily created "ringApi" bean. initRemoteApi
 * constructs the inner Api, and that constructor runs invalidateAllCaches. That method sets the
 * shared hubApiStatus to INITIALIZING, runs a closure in a read-only transaction, resyncs,
 * registers Hub event listeners on the DAOs and starts a sync, then writes back the resulting
 * status. Only after construction returns does remoteApi become non-null, so getRemoteApi and
 * isInited see the API. The injected status reference is written on every initialization attempt.
 */
package jetbrains.youtrack.ring.client

import java.util.concurrent.atomic.AtomicReference

import jetbrains.jetpass.api.APIVersion
import jetbrains.jetpass.client.accounts.BaseAccountsClient
import jetbrains.jetpass.client.resource.RequestValidator
import jetbrains.jetpass.dao.remote.api.RemoteAPI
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
import jetbrains.youtrack.api.ring.RingAPI
import jetbrains.youtrack.core.transactionalReadonly
import jetbrains.youtrack.core.annotations.LocalScoped
import jetbrains.youtrack.ring.listeners.hub.CustomAttributePrototypeHubEventListener
import jetbrains.youtrack.ring.listeners.hub.KeyStoreHubEventListener
import jetbrains.youtrack.ring.listeners.hub.OrganizationHubEventListener
import jetbrains.youtrack.ring.listeners.hub.OrganizationRoleHubEventListener
import jetbrains.youtrack.ring.listeners.hub.ProjectHubEventListener
import jetbrains.youtrack.ring.listeners.hub.ProjectRoleHubEventListener
import jetbrains.youtrack.ring.listeners.hub.ProjectTeamHubEventListener
import jetbrains.youtrack.ring.listeners.hub.ResourceHubEventListener
import jetbrains.youtrack.ring.listeners.hub.RoleHubEventListener
import jetbrains.youtrack.ring.listeners.hub.ServiceHubEventListener
import jetbrains.youtrack.ring.listeners.hub.SettingsHubEventListener
import jetbrains.youtrack.ring.listeners.hub.TrustedCertificateHubEventListener
import jetbrains.youtrack.ring.listeners.hub.UserGroupHubEventListener
import jetbrains.youtrack.ring.listeners.hub.UserHubEventListener

import mu.KLogging

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Lazy
import org.springframework.stereotype.Service

@Service
@LocalScoped
class HubRemoteApiFactory {

    /**
     * Shared status holder, found by the "hubApiStatus" qualifier. This class writes INITIALIZING
     * to it, then the restored or UP_AND_RUNNING value, and FAILED_TO_START when a start fails.
     */
    @Autowired
    @Qualifier(value = "hubApiStatus")
    lateinit var hubApiStatus: AtomicReference<RemoteApiStatus>

    @Autowired
    lateinit var hubClientFactory: HubClientFactory

    /**
     * Stays null until an Api constructor returns inside initRemoteApi. It is volatile so that a
     * thread calling getRemoteApi sees the Api published by the initializing thread.
     */
    @Volatile
    private var remoteApi: Api? = null

    /**
     * True once any initRemoteApi call has succeeded. Nothing in this class sets it back to null.
     */
    val isInited: Boolean
        get() = remoteApi != null

    /**
     * The bean is lazy, so Spring calls this only when "ringApi" is first requested. If that
     * happens before initRemoteApi succeeds, bean creation fails with the exception below.
     */
    @Lazy(true)
    @Bean(name = arrayOf("ringApi"))
    @LocalScoped
    fun getRemoteApi(): Api {
        // Reads the volatile field once, so the null check and the returned value refer to the
        // same object.
        val api = remoteApi
        if (api != null) {
            return api
        }
        throw IllegalStateException("Hub remote API is not available yet")
    }

    /**
     * A failed attempt leaves remoteApi as it was: null on first start, or the earlier Api on a
     * repeat call. The assignment only happens after the constructor returns.
     */
    fun initRemoteApi() {
        logger.info("Initializing Hub Remote Api...")

        try {
            remoteApi = Api()
            logger.info("Hub Remote Api initialized")
        } catch (e: RuntimeException) {
            // Overrides whatever invalidateAllCaches restored in its finally block. For example,
            // if the constructor throws while adding listeners, the prior status is first restored
            // and then this line marks FAILED_TO_START. The exception is rethrown to the caller.
            hubApiStatus.set(RemoteApiStatus.FAILED_TO_START)
            throw e
        }

    }

    /**
     * Implements RingAPI by copying each DAO and the API version from delegate once, in init, and
     * later invalidateAllCaches calls do not refresh these fields. syncNow, getRequestValidator
     * and eventSyncChecker read delegate on each call instead.
     */
    inner class Api : RingAPI {
        override val eventDAO: RemoteEventDAO
        override val serviceDAO: RemoteServiceDAO
        override val resourceDAO: RemoteResourceDAO
        override val projectRoleDAO: RemoteProjectRoleDAO
        override val permissionDAO: RemotePermissionDAO
        override val roleDAO: RemoteRoleDAO
        override val userDAO: RemoteUserDAO
        override val projectDAO: RemoteProjectDAO
        override val userGroupDAO: RemoteUserGroupDAO
        override val userDetailsDAO: RemoteUserDetailsDAO
        override val authModuleDAO: RemoteAuthModuleDAO
        override val settingsDAO: RemoteSettingsDAO
        override val keyStoreDAO: RemoteKeyStoreDAO
        override val certificateDAO: RemoteCertificateDAO
        override val metricsDAO: RemoteMetricsDAO
        override val widgetDAO: RemoteWidgetDAO
        override val projectTeamDAO: RemoteProjectTeamDAO
        override val dashboardDAO: RemoteDashboardDAO
        override val organizationDAO: RemoteOrganizationDAO
        override val organizationRoleDAO: RemoteOrganizationRoleDAO
        override val profileAttributePrototypeDAO: RemoteProfileAttributePrototypeDAO
        override val apiVersion: APIVersion
        override val projectHelpdeskSettingsDAO: RemoteProjectHelpdeskSettingsDAO
        override val userDashboardDAO: RemoteUserDashboardDAO
        /**
         * This is lateinit, so any read before assignment throws
         * UninitializedPropertyAccessException; the first read is resyncAll in
         * invalidateAllCaches. The transaction closure, which receives this Api, is the only step
         * that runs before that read.
         */
        @Volatile
        internal lateinit var delegate: RemoteAPI

        /**
         * Must come before the field copies below, because they read delegate. If it throws,
         * construction aborts and no Api is created.
         */
        init {
            invalidateAllCaches()

            eventDAO = delegate.eventDAO
            serviceDAO = delegate.serviceDAO
            resourceDAO = delegate.resourceDAO
            projectRoleDAO = delegate.projectRoleDAO
            permissionDAO = delegate.permissionDAO
            roleDAO = delegate.roleDAO
            userDAO = delegate.userDAO
            projectDAO = delegate.projectDAO
            userGroupDAO = delegate.userGroupDAO
            userDetailsDAO = delegate.userDetailsDAO
            authModuleDAO = delegate.authModuleDAO
            settingsDAO = delegate.settingsDAO
            keyStoreDAO = delegate.keyStoreDAO
            certificateDAO = delegate.certificateDAO
            metricsDAO = delegate.metricsDAO
            widgetDAO = delegate.widgetDAO
            projectTeamDAO = delegate.projectTeamDAO
            dashboardDAO = delegate.dashboardDAO
            organizationDAO = delegate.organizationDAO
            organizationRoleDAO = delegate.organizationRoleDAO
            profileAttributePrototypeDAO = delegate.profileAttributePrototypeDAO
            apiVersion = delegate.apiVersion
            projectHelpdeskSettingsDAO = delegate.projectHelpdeskSettingsDAO
            userDashboardDAO = delegate.userDashboardDAO
        }

        fun invalidateAllCaches() {
            // the previous status is restored unless setup completes
            val status = AtomicReference<RemoteApiStatus?>(hubApiStatus.get())
            // Tells other readers of the shared status that setup is in progress for the whole try
            // block.
            hubApiStatus.set(RemoteApiStatus.INITIALIZING)

            try {
                // Passes the factory, the status holder and this Api to the closure. The closure
                // can therefore reach this Api and change the status value that the finally block
                // writes back.
                transactionalReadonly(HubRemoteApiFactoryApiInvalidateAllCachesClosure(this@HubRemoteApiFactory, status, this))
                // The resync finishes before any listener is added below.
                delegate.resyncAll()

                // Each call passes new listener instances to addListener on fourteen DAOs. A
                // second call on the same Api calls addListener again with further instances.
                logger.info("Setting up Hub event listeners...")
                delegate.serviceDAO.addListener(ServiceHubEventListener())
                delegate.userGroupDAO.addListener(UserGroupHubEventListener())
                delegate.userDAO.addListener(UserHubEventListener())
                delegate.resourceDAO.addListener(ResourceHubEventListener())
                delegate.projectDAO.addListener(ProjectHubEventListener())
                delegate.projectTeamDAO.addListener(ProjectTeamHubEventListener())
                delegate.organizationDAO.addListener(OrganizationHubEventListener())
                delegate.roleDAO.addListener(RoleHubEventListener())
                delegate.projectRoleDAO.addListener(ProjectRoleHubEventListener())
                delegate.organizationRoleDAO.addListener(OrganizationRoleHubEventListener())
                delegate.settingsDAO.addListener(SettingsHubEventListener())
                delegate.keyStoreDAO.addListener(KeyStoreHubEventListener())
                delegate.certificateDAO.addListener(TrustedCertificateHubEventListener())
                delegate.profileAttributePrototypeDAO.addListener(CustomAttributePrototypeHubEventListener())
                // Set before syncNow, so if syncNow throws, the finally block still writes
                // UP_AND_RUNNING. The exception then propagates to initRemoteApi, which sets
                // FAILED_TO_START.
                status.set(RemoteApiStatus.UP_AND_RUNNING)
                logger.info("Hub event listeners up and running")
                // All listeners above are already registered when this sync runs.
                delegate.syncNow()
            } finally {
                // Example: the previous status was UP_AND_RUNNING and resyncAll throws. Status
                // still holds UP_AND_RUNNING, unless the closure changed it, and that value is
                // written back over INITIALIZING.
                hubApiStatus.set(status.get())
            }
        }

        /**
         * Read through hubClient on each access, not through delegate.
         */
        override val ringClient: BaseAccountsClient
            get() = hubClient.accountsClient

        /**
         * Reads delegate at call time, so it uses whatever delegate holds then.
         */
        fun syncNow() {
            delegate.syncNow()
        }

        /**
         * Fetched from delegate on every call, not cached in this Api.
         */
        fun getRequestValidator(): RequestValidator {
            return delegate.requestValidator
        }

        /**
         * Returns the delegate's sync checker as a Runnable, read afresh on each access.
         */
        val eventSyncChecker: Runnable
            get() = delegate.syncChecker

    }

    /**
     * Supplies the logger used by both the factory and the inner Api.
     */
    companion object : KLogging()

}
