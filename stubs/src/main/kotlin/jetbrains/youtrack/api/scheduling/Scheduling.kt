// Stand-in for the host's maintenance job processor that runs background jobs one or two at a time.
package jetbrains.youtrack.api.scheduling

import jetbrains.youtrack.core.configuration.IntParameter
import jetbrains.youtrack.core.job.AbstractJobThreadPool
import jetbrains.youtrack.core.job.AbstractLocalJobProcessor
import jetbrains.youtrack.core.job.LocalJob

val maintenanceJobThreadPool = AbstractJobThreadPool("maintenance", IntParameter.fromConfig("jetbrains.youtrack.maintenance.threads", 2))

val maintenanceJobProcessor = AbstractLocalJobProcessor<LocalJob>(maintenanceJobThreadPool)
