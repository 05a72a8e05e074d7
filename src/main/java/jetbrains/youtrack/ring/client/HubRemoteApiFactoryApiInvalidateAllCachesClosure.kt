/*
 * Replaces the delegate of the given Api holder with a newly built Hub remote API client, as a
 * function run with a store session. It reads the client bundle from the factory's client factory
 * and records progress in the shared status reference. The delegate is assigned only after the new
 * client is built, so a failed build leaves the previous delegate untouched.
 */
package jetbrains.youtrack.ring.client

import java.util.concurrent.atomic.AtomicReference
import jetbrains.exodus.database.TransientStoreSession
import jetbrains.jetpass.dao.remote.api.RemoteAPI
import jetbrains.jetpass.dao.remote.api.RemoteApiConfig

internal class HubRemoteApiFactoryApiInvalidateAllCachesClosure(private val hubRemoteApiFactory : HubRemoteApiFactory,
                                private val status : AtomicReference<RemoteApiStatus?>,
                                private val api : HubRemoteApiFactory.Api) : (TransientStoreSession) -> Unit {
    override fun invoke(it: TransientStoreSession) {
        val clients = hubRemoteApiFactory.hubClientFactory.clients
        // A failed connection test ends the call here with a FAILED_TO_START status and an
        // exception, before any client is built.
        if (!clients.connectionTestResult.isSuccessful) {
            status.set(RemoteApiStatus.FAILED_TO_START)
            throw IllegalStateException(
                "Cannot create Hub remote API client: no suitable Hub client found")
        }
        // stays reported if creating the remote API client fails below
        status.set(RemoteApiStatus.INCOMPATIBLE_SERVER_DETECTED)
        val config = RemoteApiConfig(3000L, null)
        val newApi = RemoteAPI(clients.accountsClientForApi, config)
        HubRemoteApiFactory.logger.info("Syncing Hub events...")
        // The swap happens last, after logging, so readers of the holder never see a half-built
        // client.
        api.delegate = newApi
    }
}
