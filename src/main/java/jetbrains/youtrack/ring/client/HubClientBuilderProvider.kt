/*
 * Supplies two lazily built Hub client builders that differ only in timeouts: 30 000 ms for
 * ordinary calls and 120 000 ms for remote API calls. Each builder gets its own Jersey
 * ClientBuilder on the Apache connector, with a newly created pooled connection manager and the
 * HubClientFilterStack bean, which is fetched from the ServiceLocator when the builder is first
 * read. The lazy blocks are synchronized, so concurrent first reads create each builder once and
 * later reads return that same builder.
 */
package jetbrains.youtrack.ring.client

import java.security.SecureRandom

import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.ws.rs.client.ClientBuilder

import jetbrains.charisma.main.config.ConfigurationUtil
import jetbrains.jetpass.api.APIVersion
import jetbrains.jetpass.client.hub.HubClient
import jetbrains.jetpass.client.hub.HubClient.HubClientBuilder
import jetbrains.youtrack.config.ringConfig
import jetbrains.youtrack.core.ssl.createSSLContext
import jetbrains.youtrack.spring.runtime.ServiceLocator

import org.apache.http.config.RegistryBuilder
import org.apache.http.conn.socket.ConnectionSocketFactory
import org.apache.http.conn.socket.PlainConnectionSocketFactory
import org.apache.http.conn.ssl.DefaultHostnameVerifier
import org.apache.http.conn.ssl.NoopHostnameVerifier
import org.apache.http.conn.ssl.SSLConnectionSocketFactory
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager
import org.glassfish.jersey.apache.connector.ApacheClientProperties
import org.glassfish.jersey.apache.connector.ApacheConnectorProvider
import org.glassfish.jersey.client.ClientConfig

import kotlin.LazyThreadSafetyMode

import org.springframework.stereotype.Service

@Service
class HubClientBuilderProvider {

    val clientBuilder: HubClientBuilder by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        HubClient.builder(createJerseyClientBuilder()).apply {
            readTimeout(CLIENT_TIMEOUT)
            connectTimeout(CLIENT_TIMEOUT)
            apiVersion(APIVersion.NEW_TEAMS)
        }
    }

    val clientBuilderForRemoteApi: HubClientBuilder by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        HubClient.builder(createJerseyClientBuilder()).apply {
            readTimeout(REMOTE_API_TIMEOUT)
            connectTimeout(REMOTE_API_TIMEOUT)
            apiVersion(APIVersion.NEW_TEAMS)
        }
    }

    /**
     * The bean is looked up by name on each call, so it must be registered before either builder
     * is first read, and the cast throws if the bean has another type.
     */
    private fun getHubFilterStack() = ServiceLocator.getBean("hubClientFilterStack") as HubClientFilterStack

    private fun createJerseyClientBuilder(): ClientBuilder {
        val clientConfig = ClientConfig()
        clientConfig.property(ApacheClientProperties.CONNECTION_MANAGER, getConnectionManager())
        // Marks the pool as shared so that closing a Jersey client does not shut down the
        // connection manager.
        clientConfig.property(ApacheClientProperties.CONNECTION_MANAGER_SHARED, true)
        clientConfig.connectorProvider(ApacheConnectorProvider())
        clientConfig.register(getHubFilterStack())
        return ClientBuilder.newBuilder().withConfig(clientConfig)
    }

    /**
     * Only the https socket factory varies. When Hub is embedded, the TLS context is built with
     * TrustAllManager and NoopHostnameVerifier, which does not check host names. Otherwise it uses
     * createSSLContext with DefaultHostnameVerifier.
     */
    private fun getConnectionManager(): PoolingHttpClientConnectionManager {
        val sslConnectionFactory =
            if (ringConfig.hasEmbeddedHub) {
                val sslContext = SSLContext.getInstance("TLS").apply {
                    init(null, arrayOf<TrustManager>(TrustAllManager()), SecureRandom())
                }
                SSLConnectionSocketFactory(sslContext, NoopHostnameVerifier())
            } else {
                SSLConnectionSocketFactory(createSSLContext(), DefaultHostnameVerifier())
            }

        val registryBuilder = RegistryBuilder.create<ConnectionSocketFactory>()
        registryBuilder.register("http", PlainConnectionSocketFactory.getSocketFactory())
        registryBuilder.register("https", sslConnectionFactory)

        return PoolingHttpClientConnectionManager(registryBuilder.build()).apply {
            // On hosted installs the pool is raised to 2000 connections in total and 200 per
            // route; otherwise the pool keeps its library defaults.
            if (ConfigurationUtil.isYoutrackHosted) {
                maxTotal = 2000
                defaultMaxPerRoute = 200
            }
        }
    }

    companion object {
        private const val CLIENT_TIMEOUT = 30_000
        private const val REMOTE_API_TIMEOUT = 120_000
    }
}
