/*
 * Locally scoped Spring component that processes local jobs on the Hub integration thread pool
 * passed to its constructor.
 */
package jetbrains.youtrack.ring.maintenance

import jetbrains.youtrack.core.annotations.LocalScoped
import jetbrains.youtrack.core.job.AbstractLocalJobProcessor
import jetbrains.youtrack.core.job.LocalJob

import org.springframework.stereotype.Component

@Component
@LocalScoped
class HubIntegrationJobProcessor(threadPool: HubIntegrationJobThreadPool)
  : AbstractLocalJobProcessor<LocalJob>(threadPool)
