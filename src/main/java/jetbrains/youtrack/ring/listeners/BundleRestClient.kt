/*
 * Sends one named setting, as JSON, by HTTP POST to an internal settings API and returns the raw
 * response. Each post call builds the target URI anew from a configured token and a base-URL
 * system property, then serializes the property and validation flag with Gson. It runs the request
 * on a single pooled client that is created lazily and shared by every call. shouldNotifyBundle
 * reads the bundle-distribution flag on first access and keeps that value for the life of the
 * bean.
 */
package jetbrains.youtrack.ring.listeners

import com.google.gson.GsonBuilder
import java.net.URI
import javax.ws.rs.core.UriBuilder
import jetbrains.charisma.main.config.ConfigurationParameter
import jetbrains.youtrack.ring.persistence.XdRingBundleSettings
import mu.KLogging
import org.apache.http.HttpResponse
import org.apache.http.client.HttpClient
import org.apache.http.client.methods.HttpPost
import org.apache.http.config.Registry
import org.apache.http.config.RegistryBuilder
import org.apache.http.conn.socket.ConnectionSocketFactory
import org.apache.http.conn.socket.PlainConnectionSocketFactory
import org.apache.http.conn.ssl.SSLConnectionSocketFactory
import org.apache.http.entity.ContentType
import org.apache.http.entity.StringEntity
import org.apache.http.impl.client.HttpClients
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager
import org.springframework.stereotype.Service

@Service("bundleRestClient")
class BundleRestClient {

    companion object : KLogging()

    // Client for the internal bundle endpoint; uses the platform's default certificate and host name checks
    private val client: HttpClient by lazy {
        val sslSocketFactory = SSLConnectionSocketFactory.getSocketFactory()

        /**
         * Maps each URI scheme to a socket factory, so the base URL may be either plain http or
         * https.
         */
        val r: Registry<ConnectionSocketFactory> = RegistryBuilder.create<ConnectionSocketFactory>()
                .register("http", PlainConnectionSocketFactory.getSocketFactory())
                .register("https", sslSocketFactory)
                .build()

        val connectionManager = PoolingHttpClientConnectionManager(r)
        return@lazy HttpClients.createMinimal(connectionManager)
    }

    /**
     * Evaluated only once, on first access, so later changes to the bundle setting are not seen by
     * this bean.
     */
    val shouldNotifyBundle: Boolean by lazy {
        XdRingBundleSettings.isBundleDistribution
    }

    /**
     * The caller gets the response from a pooled connection and should consume or close its entity
     * so the connection goes back to the pool.
     */
    fun post(propertyName: String, propertyValue: String, skipBundleValidation: Boolean = false): HttpResponse {
        val post = HttpPost(buildUri())
        val json = toJson(propertyName, propertyValue, skipBundleValidation)
        post.entity = StringEntity(json, ContentType.APPLICATION_JSON)
        return client.execute(post)
    }

    private fun buildUri(): URI {
        val token = ConfigurationParameter.getParameter("bundle.backend-api-token")
        val baseUrl = System.getProperty("jetbrains.youtrack.ring.configurator.internalUrl")
        return UriBuilder.fromUri(baseUrl)
                .path("api")
                .path("settings")
                .queryParam("bundleBackendToken", token)
                .build()
    }

    /**
     * Produces {"property":{"name":...,"value":...},"skipValidation":...}, with the JSON keys
     * taken from the data-class property names below.
     */
    private fun toJson(propertyName: String, propertyValue: String, skipBundleValidation: Boolean): String {
        return GsonBuilder().setPrettyPrinting()
                .create()
                .toJson(BundleMessage(BundleProperty(propertyName, propertyValue), skipBundleValidation))
    }

    private data class BundleProperty(val name: String, val value: String)
    private data class BundleMessage(val property: BundleProperty, val skipValidation: Boolean)
}
