/*
 * Builds and holds the clients used to talk to the configured Hub server, with all client slots
 * guarded by one read-write lock. connect() validates the configured URL, builds a regular and a
 * remote-API HubClient from a provider bean, fills the four client properties through lock-guarded
 * delegates and records the outcome in connectionTestResult. Once connected, testConnection()
 * reruns the same checks against the existing clients; before that, it calls connect(). Reading
 * any client property before connect() has assigned it throws IllegalStateException.
 */
package jetbrains.youtrack.ring.client

import java.util.concurrent.locks.ReentrantReadWriteLock
import jetbrains.charisma.main.config.ConfigurationParameter
import jetbrains.jetpass.client.accounts.BaseAccountsClient
import jetbrains.jetpass.client.accounts.ServiceCredentialsValidationResult
import jetbrains.jetpass.client.hub.HubClient
import jetbrains.jetpass.client.oauth2.OAuth2Client
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.spring.runtime.ServiceLocator
import jetbrains.youtrack.ring.persistence.ringSettings
import kotlin.concurrent.read
import kotlin.concurrent.write
import kotlin.reflect.KProperty
import mu.KLogging

class HubClients {

    /**
     * Shared by connect() and every HubClientDelegate; because it is reentrant, connect() can hold
     * the write lock while the delegates take the read or write lock on the same thread.
     */
    private val lock = ReentrantReadWriteLock()

    var accountsClient: BaseAccountsClient by HubClientDelegate<BaseAccountsClient>()
        private set

    var accountsClientForApi: BaseAccountsClient by HubClientDelegate<BaseAccountsClient>()
        private set

    var anonymousAccountsClient: BaseAccountsClient by HubClientDelegate<BaseAccountsClient>()
        private set

    var oauthClient: OAuth2Client by HubClientDelegate<OAuth2Client>()
        private set

    /**
     * Volatile so that testConnection() can read and write it without taking the lock.
     */
    @Volatile
    var connectionTestResult: ConnectionTestResult = ConnectionTestResult.NOT_YET_DEFINED
        private set

    @Volatile
    private var connected = false

    companion object : KLogging() {
        /**
         * Passed with the service id and secret to every credentialed getAccountsClient call.
         */
        private val JB_APPS = arrayOf("YouTrack", "Upsource", "TeamCity")
    }

    fun connect() {
        transactional {
            lock.write {
                connectionTestResult = checkConnectionPreconditions()
                // Only FORBIDDEN_URL aborts the connection; an EMPTY_URL result is overwritten by
                // the connectivity check below.
                if (connectionTestResult === ConnectionTestResult.FORBIDDEN_URL) {
                    throw IllegalStateException(ConnectionTestResult.FORBIDDEN_URL.getMessage(false))
                }
                val provider = ServiceLocator.getBean("hubClientBuilderProvider") as HubClientBuilderProvider
                val client: HubClient = provider.clientBuilder.build(ringSettings.internalUrl!!)
                val clientForApi: HubClient = provider.clientBuilderForRemoteApi.build(ringSettings.internalUrl!!)
                anonymousAccountsClient = client.accountsClient
                // Connectivity is tested with the anonymous client first, and the service check
                // runs only if that returned OK, so the first failure is what gets kept. The
                // remaining clients are assigned whatever the result.
                connectionTestResult = checkNetworkConnectivity(anonymousAccountsClient)
                accountsClient = client.getAccountsClient(ringSettings.serviceId, ringSettings.secret, *JB_APPS)
                if (connectionTestResult == ConnectionTestResult.OK) connectionTestResult = checkService(accountsClient)
                oauthClient = client.oAuthClient
                accountsClientForApi = clientForApi.getAccountsClient(ringSettings.serviceId, ringSettings.secret, *JB_APPS)
                // Set only after every client is assigned, so if any step above throws, connected
                // stays false and the next testConnection() retries connect().
                connected = true
            }
        }
    }

    /**
     * Test connection to hub
     *
     * @return type of result: connection problem reason (client creation error, network problem, service trust problem) or OK
     */
    fun testConnection(): ConnectionTestResult {
        if (connected) {
            transactional {
                // Unlike connect(), a forbidden URL is returned as a result rather than thrown,
                // and no network call is made. For example, a URL containing hub.jetbrains.com
                // with the parameter unset yields FORBIDDEN_URL directly.
                var result = checkConnectionPreconditions()
                if (result == ConnectionTestResult.OK) {
                    result = checkNetworkConnectivity(anonymousAccountsClient)
                    if (result == ConnectionTestResult.OK) {
                        result = checkService(accountsClient)
                    }
                }
                connectionTestResult = result
            }
        } else {
            connect()
        }
        return connectionTestResult
    }

    private fun checkConnectionPreconditions(): ConnectionTestResult {
        var result = ConnectionTestResult.OK

        // Compared ignoring case, so "TRUE" also enables it; an unset parameter gives false.
        val acceptJbSso = "true".equals(ConfigurationParameter.getParameter("jetbrains.youtrack.ring.jbsso"), true)
        // The forbidden-host check runs first, so a non-OK result from it is never replaced by
        // EMPTY_URL.
        if (!acceptJbSso && looksLikeJbSso(ringSettings.url)) {
            result = ConnectionTestResult.FORBIDDEN_URL
        }
        if (result == ConnectionTestResult.OK && ringSettings.url.isNullOrEmpty()) {
            result = ConnectionTestResult.EMPTY_URL
        }
        return result
    }

    private fun looksLikeJbSso(url: String?) = url != null && url.isNotEmpty() && url.contains("hub.jetbrains.com")

    private fun checkNetworkConnectivity(client: BaseAccountsClient): ConnectionTestResult {
        return try {
            val resultType = client.checkServiceCredentials()
            when (resultType.status) {
                ServiceCredentialsValidationResult.Status.OK -> ConnectionTestResult.OK
                ServiceCredentialsValidationResult.Status.EMPTY_URL -> ConnectionTestResult.EMPTY_URL
                ServiceCredentialsValidationResult.Status.MALFORMED_URL -> ConnectionTestResult.MALFORMED_URL
                ServiceCredentialsValidationResult.Status.UNKNOWN_HOST -> ConnectionTestResult.UNKNOWN_HOST
                ServiceCredentialsValidationResult.Status.CANT_CONNECT -> ConnectionTestResult.CANT_CONNECT
                ServiceCredentialsValidationResult.Status.TIMEOUT -> ConnectionTestResult.TIMEOUT
                ServiceCredentialsValidationResult.Status.WRONG_URL -> ConnectionTestResult.WRONG_URL
                // Treated as reachable here, whereas checkService() maps the same status to
                // SERVICE_NOT_REGISTERED.
                ServiceCredentialsValidationResult.Status.SERVICE_CREDENTIALS_UNDEFINED -> ConnectionTestResult.OK
                else -> ConnectionTestResult(false, resultType.status.message)
            }
        } catch (e: Exception) {
            // Any exception becomes a failed result carrying its message, so callers get a result
            // instead of an exception.
            ConnectionTestResult(false, e.message)
        }
    }

    private fun checkService(client: BaseAccountsClient): ConnectionTestResult {
        return try {
            val resultType = client.checkServiceCredentials()
            // Every non-OK status is logged at info level with its detail message before being
            // mapped.
            if (resultType.status != ServiceCredentialsValidationResult.Status.OK) {
                logger.info(resultType.status.message + ": " + resultType.message)
            }
            when (resultType.status) {
                ServiceCredentialsValidationResult.Status.OK -> ConnectionTestResult.OK
                ServiceCredentialsValidationResult.Status.SERVICE_NOT_REGISTERED, ServiceCredentialsValidationResult.Status.SERVICE_CREDENTIALS_UNDEFINED -> ConnectionTestResult.SERVICE_NOT_REGISTERED
                ServiceCredentialsValidationResult.Status.SERVICE_WRONG_SECRET -> ConnectionTestResult.SERVICE_WRONG_SECRET
                ServiceCredentialsValidationResult.Status.SERVICE_NOT_VERIFIED -> ConnectionTestResult.SERVICE_NOT_TRUSTED
                else -> ConnectionTestResult(false, resultType.status.message)
            }
        } catch (e: Exception) {
            ConnectionTestResult(false, e.message)
        }
    }

    /**
     * Declared inner so it shares the outer lock; each delegated property gets its own instance
     * and therefore its own slot.
     */
    inner class HubClientDelegate<T> {

        private var client: T? = null

        @Suppress("UNUSED_PARAMETER")
        operator fun getValue(thisRef: Any?, property: KProperty<*>): T {
            lock.read {
                // Throws IllegalStateException until setValue has stored a value, which is what
                // makes client access before connect() fail.
                checkNotNull(client) { "Hub client in not connected" }
                return client!!
            }
        }

        @Suppress("UNUSED_PARAMETER")
        operator fun setValue(thisRef: HubClients, property: KProperty<*>, value: T) {
            lock.write {
                client = value
            }
        }
    }
}
