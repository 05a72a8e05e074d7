/*
 * Hub integration job that drops locally cached Hub data and rebuilds it on demand. The run method
 * wraps the work in an audit-log activity and a context with the rule engine disabled. It then
 * calls rebuildCaches, which runs three steps in separate transactions: remote API caches, then
 * the Hub UUID and security caches, then prefix trees. Each step reports progress through
 * setStatus.
 */
package jetbrains.youtrack.ring.maintenance


import jetbrains.charisma.keyword.prefixTrees
import jetbrains.charisma.persistent.systemApplyEventMarker
import jetbrains.youtrack.api.application.ruleEngineDisabled
import jetbrains.youtrack.api.application.runWith
import jetbrains.youtrack.api.security.SecurityCacheInvalidator
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.core.annotations.LocalScoped
import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.ring.ringAuditLog
import jetbrains.youtrack.ring.ringNotificationsForThreadSuspend
import jetbrains.youtrack.ring.cache.HubUuidCache
import jetbrains.youtrack.ring.client.ringApi
import jetbrains.youtrack.spring.runtime.ServiceLocator

import mu.KLogging

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component
@LocalScoped
class InvalidateRemoteCachesJob : HubIntegrationJob("hub-cache-invalidation") {

    companion object : KLogging()

    override val ordinal = 3

    @Autowired
    lateinit var securityCacheInvalidator: SecurityCacheInvalidator

    override val uiName: String get() {
        return localizer.localizedMsg("InvalidateRemoteCachesJob.Invalidate_caches")
    }

    override val uiDescription: String get() {
        return localizer.localizedMsg("InvalidateRemoteCachesJob.Clear_local_data_caches_and_reload_fresh_data_from_Hub")
    }

    override fun run() {
        ringAuditLog.withActivity(name) {
            runWith(ruleEngineDisabled, systemApplyEventMarker, ringNotificationsForThreadSuspend) {
                try {
                    rebuildCaches()

                } catch (e: Exception) {
                    setStatus("Cache rebuild failed, see logs for details")
                    logger.warn("Failed to rebuild remote api cache", e)
                }
            }
        }
    }

    /**
     * If a step throws, the steps after it are skipped and the status never reaches "Completed";
     * the failure status set by run replaces it.
     */
    internal fun rebuildCaches() {
        setStatus("Resyncing remote cache...")
        transactional {
            ringApi.invalidateAllCaches()
        }
        setStatus("Updating permission caches...")
        transactional {
            ServiceLocator.getBean<HubUuidCache>().invalidate()
            securityCacheInvalidator.invalidateAll()
        }
        setStatus("Building prefix trees...")
        transactional {
            prefixTrees.init()
        }
        setStatus("Completed")
    }
}
