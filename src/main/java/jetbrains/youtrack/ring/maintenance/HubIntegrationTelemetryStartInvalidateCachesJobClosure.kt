/*
 * Starts the InvalidateRemoteCachesJob when run as a session function.
 */
package jetbrains.youtrack.ring.maintenance

import jetbrains.exodus.database.TransientStoreSession
import jetbrains.youtrack.spring.runtime.ServiceLocator

object HubIntegrationTelemetryStartInvalidateCachesJobClosure : (TransientStoreSession) -> Unit {

  override fun invoke(it: TransientStoreSession) {
    // The job bean is looked up afresh on each invocation, not held.
    ServiceLocator.getBean<InvalidateRemoteCachesJob>()
      .start()
  }
}
