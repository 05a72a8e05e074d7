/*
 * A function object that ignores the store session it is given and saves Hub's connection-test
 * outcome into the shared atomic reference.
 */
package jetbrains.youtrack.ring.impl

import java.util.concurrent.atomic.AtomicReference

import jetbrains.exodus.database.TransientStoreSession
import jetbrains.youtrack.ring.client.ConnectionTestResult
import jetbrains.youtrack.ring.client.hubClientFactory

internal class RingConfigImplWakeUpHubClosure(private val result: AtomicReference<ConnectionTestResult?>) : (TransientStoreSession) -> Unit {
    override fun invoke(it: TransientStoreSession) {
        result.set(hubClientFactory.testConnection())
    }
}
