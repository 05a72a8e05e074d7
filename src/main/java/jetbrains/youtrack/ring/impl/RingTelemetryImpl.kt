/*
 * Serves telemetry for the hub integration by reading values held elsewhere; the class keeps no
 * state of its own. Four event counters are looked up by bean name on each call. The pending
 * count, the status messages and the permission cache name come from remoteApiSyncService,
 * hubApiStatus, hubClientFactory and security.
 */
package jetbrains.youtrack.ring.impl

import java.util.concurrent.atomic.AtomicInteger

import jetbrains.youtrack.api.ring.RingTelemetry
import jetbrains.youtrack.core.security.security
import jetbrains.youtrack.ring.client.hubApiStatus
import jetbrains.youtrack.ring.client.hubClientFactory
import jetbrains.youtrack.ring.remoteApiSyncService
import jetbrains.youtrack.spring.runtime.ServiceLocator

import org.springframework.stereotype.Component

@Component("ringTelemetry")
class RingTelemetryImpl: RingTelemetry {

    /**
     * Each call looks the counter bean up again and casts it; a bean of any other type makes the
     * cast throw ClassCastException.
     */
    override fun getReceivedEventsCount(): Int = (ServiceLocator.getBean("receivedHubEventsCounter") as AtomicInteger).get()

    override fun getFailedEventsCount(): Int = (ServiceLocator.getBean("failedHubEventsCounter") as AtomicInteger).get()

    override fun getIgnoredEventsCount(): Int = (ServiceLocator.getBean("ignoredHubEventsCounter") as AtomicInteger).get()

    override fun getProcessedEventsCount(): Int = (ServiceLocator.getBean("processedHubEventsCounter") as AtomicInteger).get()

    override fun getPendingRingEventsCount(): Int = remoteApiSyncService.pendingEventsCount

    /**
     * Reads the status held at call time.
     */
    override fun getEventSyncStatus(): String = hubApiStatus.get().getMessage(false)

    override fun getCurrentPermissionCacheImplementation(): String = security.getImplementationName(false)

    override fun getHubIntegrationStatus(): String = hubClientFactory.lastConnectionTestResult.getMessage(false)
}
