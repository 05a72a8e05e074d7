package jetbrains.youtrack.ring.maintenance

import java.util.Locale
import jetbrains.exodus.database.TransientStoreSession
import jetbrains.youtrack.spring.runtime.ServiceLocator
import kotlin.text.drop
import kotlin.text.take

object HubIntegrationTelemetryStartExportJobClosure : (TransientStoreSession) -> Unit {

  override fun invoke(it: TransientStoreSession) {
    val name = HubExportJob::class.java.simpleName
    // Bean name is the simple class name with its first letter lowercased
    (ServiceLocator.getBean(name.take(1).lowercase(Locale.ROOT) + name.drop(1)) as HubExportJob)
      .start()
  }
}
