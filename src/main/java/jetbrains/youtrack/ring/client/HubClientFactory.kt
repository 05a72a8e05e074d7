/*
 * Holds one HubClients instance per local scope and runs its connection check, logging each result
 * at trace level. lastConnectionTestResult reads clients.connectionTestResult instead of calling
 * testConnection.
 */
package jetbrains.youtrack.ring.client

import jetbrains.youtrack.core.annotations.LocalScoped

import mu.KLogging

import org.springframework.stereotype.Service

@LocalScoped
@Service
open class HubClientFactory {

    companion object : KLogging()

    open val clients = HubClients()

    open fun testConnection(): ConnectionTestResult {
        return clients.testConnection().also {
            logger.trace("Checking connection to Hub: $it")
        }
    }

    open val lastConnectionTestResult: ConnectionTestResult get() = clients.connectionTestResult
}
