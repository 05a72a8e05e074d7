/*
 * Base for Hub integration jobs: start() queues the job on the shared runner, and execute() runs
 * the subclass's run() inside an audit-log activity with the rule engine, issue event listener and
 * notifications suspended. A volatile status string reports progress, and ordinal sorts jobs.
 */
package jetbrains.youtrack.ring.maintenance

import java.util.UUID

import jetbrains.charisma.persistent.systemApplyEventMarker
import jetbrains.youtrack.api.application.ruleEngineDisabled
import jetbrains.youtrack.api.application.runWith
import jetbrains.youtrack.api.events.eventIssueListenerDisabled
import jetbrains.youtrack.core.job.JobState
import jetbrains.youtrack.core.job.LocalJob
import jetbrains.youtrack.ring.ringAuditLog
import jetbrains.youtrack.ring.ringNotificationsForThreadSuspend
import jetbrains.youtrack.ring.rest.hubIntegrationJobRunner

import mu.KLogging

abstract class HubIntegrationJob(private val jobName: String) : LocalJob(), Comparable<HubIntegrationJob> {
  companion object : KLogging()

  val uuid: String = UUID.randomUUID().toString()
  override final val name = jobName

  /**
   * Volatile so that status written by the worker thread is visible to other threads; it is empty
   * before a run and after resetJob().
   */
  @Volatile
  var status = ""
    protected set

  /**
   * Lets code outside subclasses set status, since the property setter is protected; Java sees
   * this method as updateStatus.
   */
  @JvmName("updateStatus") fun setStatus(value: String) { status = value }

  abstract val uiName: String

  abstract val uiDescription: String

  abstract val ordinal: Int

  override fun compareTo(other: HubIntegrationJob): Int =
    ordinal.compareTo(other.ordinal)

  final override fun start() {
    hubIntegrationJobRunner.submitJob(this)
  }

  val isRunning: Boolean
    get() = state == JobState.RUNNING

  fun resetJob() {
    reset()
    status = ""
  }

  override fun execute() {
    ringAuditLog.withActivity(jobName) {
      runWith(
          ringNotificationsForThreadSuspend,
          ruleEngineDisabled,
          systemApplyEventMarker,
          eventIssueListenerDisabled
      ) {
         try {
           status = "$jobName started"
           run()
         } catch (e: Exception) {
           logger.error("Hub integration job failed", e)
           status = "$jobName failed"
         } finally {
           // A status already containing "failed" in any case is kept, even one that run() sets
           // without throwing; any other status becomes completed, and the runner's current job is
           // cleared in every case.
           if (!status.contains("failed", ignoreCase = true)) status = "$jobName completed"
           hubIntegrationJobRunner.clearJob()
         }
      }
    }
  }

  protected abstract fun run()
}
