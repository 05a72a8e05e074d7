/*
 * Spring-managed thread pool named hub-integration, sized by maxPoolSize as read when the pool is
 * constructed.
 */
package jetbrains.youtrack.ring.maintenance

import jetbrains.youtrack.core.job.AbstractJobThreadPool

import org.springframework.stereotype.Component

@Component
class HubIntegrationJobThreadPool : AbstractJobThreadPool("hub-integration", maxPoolSize)
