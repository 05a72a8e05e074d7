/*
 * Registers the main application as a service in Hub and keeps its Hub record current. register
 * creates the record through an anonymous client and persists the returned id and secret, which
 * uuid, secret and key then read back. update gives the all-users group view access and rewrites
 * the service description while keeping redirect URIs already stored in Hub. It then makes sure
 * every known base URL has a redirect URI.
 */
package jetbrains.youtrack.ring.sync.service

import jetbrains.jetpass.client.accounts.Partial
import jetbrains.jetpass.rest.dto.LicenseJSON
import jetbrains.jetpass.rest.dto.ServiceJSON
import jetbrains.jetpass.rest.dto.UserGroupJSON
import jetbrains.youtrack.api.ring.BaseUrlProvider
import jetbrains.youtrack.core.flush
import jetbrains.youtrack.core.annotations.LocalScoped
import jetbrains.youtrack.core.configuration.centralManager
import jetbrains.youtrack.ring.client.ConnectionTestResult
import jetbrains.youtrack.ring.client.hubClient
import jetbrains.youtrack.ring.client.hubClientFactory
import jetbrains.youtrack.ring.client.ringApi
import jetbrains.youtrack.ring.hubUuid
import jetbrains.youtrack.ring.persistence.ringSettings
import jetbrains.youtrack.ring.rest.redirectUriRegistry
import jetbrains.youtrack.spring.controller.BaseApplication
import jetbrains.youtrack.core.persistent.xdAllUsersGroup
import jetbrains.charisma.persistent.xdApplicationMetaData

import mu.KLogging

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component
@LocalScoped
class YouTrackService : RingService {

    @Autowired
    lateinit var baseUrlProviders: List<BaseUrlProvider>

    /**
     * Needs a prior register; while ringSettings holds no id, the !! throws.
     */
    override val uuid: String
        get() = ringSettings.serviceId!!

    override val secret: String
        get() = ringSettings.secret!!

    override val key: String
        get() = uuid

    override fun isRegistered(): Boolean {
        // Any connection result other than SERVICE_NOT_REGISTERED counts as registered, including
        // other connection failures.
        return hubClientFactory.testConnection() != ConnectionTestResult.SERVICE_NOT_REGISTERED
    }

    override fun register() {
        val client = hubClient.anonymousAccountsClient.serviceClient

        // Asks Hub to return only the id and secret fields, the two values persisted below.
        val createdService = client.createService(serviceJsonForCreate, Partial.service(Partial.Service.ID, Partial.Service.SECRET))
        ringSettings.serviceId = createdService.id
        ringSettings.secret = createdService.secret

        // Called only after both settings are assigned, so the id and secret are flushed as a
        // pair.
        flush()
    }

    override fun update() {
        try {
            // Uses the Hub id linked to the all-users group, or Hub's root user group when that
            // link is missing.
            val json = UserGroupJSON().also { usersGroup -> usersGroup.id = xdAllUsersGroup.hubUuid ?: ringApi.userGroupDAO.rootUserGroup.id }
            client.getViewersClient(uuid).addViewer(json, null)

            val serviceJSON = getServiceJsonForUpdate(true)

            // Keep the redirect URIs that are already registered for the service in Hub
            val uris = serviceJSON.redirectUris!!.toMutableSet()
            uris.addAll(client.getService(ringSettings.serviceId!!, null)?.redirectUris ?: emptySet())
            serviceJSON.redirectUris = uris.sorted()

            client.updateService(ringSettings.serviceId!!, serviceJSON)

            ensureBaseUrls()
        } catch (e: Exception) {
            logger.warn("Failed to update YouTrack service info in Hub", e)
        }
    }

    private val serviceJsonForCreate: ServiceJSON
        get() = getServiceJsonForUpdate(false).also {
            it.name = centralManager.applicationName
        }

    private fun getServiceJsonForUpdate(loadAllUsersGroup: Boolean = true) = ServiceJSON().also { json ->
        json.id = ringSettings.serviceId
        json.secret = ringSettings.secret
        json.homeUrl = getYouTrackHomeUrl()
        json.applicationName = "YouTrack"
        json.version = RingService.VERSION
        json.vendor = RingService.VENDOR
        json.iconUrl = getYouTrackIconDataUri()
        json.releaseDate = RingService.RELEASE_DATE

        json.userUriPattern = "./users/:id"
        json.groupUriPattern = ""

        json.redirectUris = listOf("./oauth", "./oauth?v2", "./admin/hub")

        // License data is sent only while the stored license has no error.
        if (xdApplicationMetaData.licenseError == null) {
            json.licenseSettings = LicenseJSON().also {
                it.licenseName = xdApplicationMetaData.username
                it.licenseKey = xdApplicationMetaData.license
            }
        }
    }

    private fun ensureBaseUrls() {
        val baseUrls = baseUrlProviders.flatMap { it.baseUrls }.filterNotNull().toMutableSet()
        val request = BaseApplication.getRequest()

        if (request != null) {
            // Outside an HTTP request, only the provider URLs are ensured.
            baseUrls.add(redirectUriRegistry.extractBaseUrlFromRequest(request))
        }

        redirectUriRegistry.ensureRedirectUriExists(*baseUrls.toTypedArray())
    }

    companion object : KLogging()
}
