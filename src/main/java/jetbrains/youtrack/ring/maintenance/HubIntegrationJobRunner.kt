/*
 * Holds the one Hub integration job that may be active at a time and hands it to
 * HubIntegrationJobProcessor. submitJob refuses a new job while the held one is pending or
 * running, and clearJob drops the reference so the next submission is allowed.
 */
package jetbrains.youtrack.ring.maintenance

import java.time.Duration

import jetbrains.youtrack.api.application.AppLifecycleListener
import jetbrains.youtrack.core.annotations.LocalScoped
import jetbrains.youtrack.core.job.JobState
import jetbrains.youtrack.core.job.LocalJob

import mu.KLogging

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component
@LocalScoped
class HubIntegrationJobRunner : AppLifecycleListener {
  companion object : KLogging()

  @Volatile
  private var job: LocalJob? = null

  @Autowired
  private lateinit var jobProcessor: HubIntegrationJobProcessor

  /**
   * With no job held the state is null, so the check yields false.
   */
  private val isRunning: Boolean
    get() = listOf(JobState.PENDING, JobState.RUNNING).contains(job?.state)

  val currentJob: HubIntegrationJob?
    get() = job as? HubIntegrationJob

  fun submitJob(job: LocalJob) {
    if (isRunning) {
      throw IllegalStateException("Can't start a new job: there's a ring job already running")
    }
    // A HubIntegrationJob that has already run is reset before it is reused; other LocalJob types
    // are submitted as they are.
    if (job.state != JobState.NEW && job is HubIntegrationJob) {
      job.resetJob()
    }
    this.job = job
    jobProcessor.submit(job)
  }

  fun clearJob() {
    job = null
  }

  fun waitForJobs(duration: Duration) {
    jobProcessor.waitForAll(duration)
  }

  override fun start() = super.start()

  override fun stop() = super.stop()
}
