/*
 * Registers named Spring beans used by Hub event syncing: the system user the sync acts as, a
 * concurrent map of merge markers, and counters for received, processed, failed and ignored
 * events.
 */
package jetbrains.youtrack.ring.sync

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

import jetbrains.youtrack.core.annotations.LocalScoped
import jetbrains.youtrack.core.persistent.user.XdSystemUser
import jetbrains.youtrack.core.persistent.user.XdUser
import kotlinx.dnq.query.firstOrNull
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
class RingSyncConfiguration {

    @Bean("hubEventSyncUser")
    @LocalScoped
    fun getRingSyncUser(): XdUser {
        // Reuses the first existing system user and creates one only when none exists.
        return XdSystemUser.all().firstOrNull() ?: XdSystemUser.new()
    }

    @Bean("mergeMarkers")
    fun getMergeMarkers(): ConcurrentHashMap<Any, String> = ConcurrentHashMap()

    /**
     * Each counter is its own bean starting at zero, so everything injecting it by name shares the
     * same AtomicInteger.
     */
    @Bean("receivedHubEventsCounter")
    fun getReceivedHubEventsCounter(): AtomicInteger = AtomicInteger()

    @Bean("processedHubEventsCounter")
    fun getProcessedHubEventsCounter(): AtomicInteger = AtomicInteger()

    @Bean("failedHubEventsCounter")
    fun getFailedHubEventsCounter(): AtomicInteger = AtomicInteger()

    @Bean("ignoredHubEventsCounter")
    fun getIgnoredHubEventsCounter(): AtomicInteger = AtomicInteger()
}
