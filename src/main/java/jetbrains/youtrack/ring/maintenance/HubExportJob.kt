/*
 * Background job, listed with ordinal 1, that pushes not-yet-exported data to Hub through
 * IncrementalExporter inside a single transaction, updating its status text as it goes.
 */
package jetbrains.youtrack.ring.maintenance

import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.core.annotations.LocalScoped
import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.ring.export.IncrementalExporter
import jetbrains.youtrack.ring.persistence.persistentLog
import jetbrains.youtrack.spring.runtime.ServiceLocator

import org.springframework.stereotype.Component

@Component
@LocalScoped
class HubExportJob : HubIntegrationJob("hub-data-export") {
  override val uiName: String get() = localizer.localizedMsg("HubExportJob.Export")

  override val uiDescription: String get() =
    localizer.localizedMsg("HubExportJob.Export_previously_unexported_YouTrack_data_to_Hub")

  override val ordinal = 1

  override fun run() {
    transactional {
      try {
        status = "Hub export job is in progress..."
        ServiceLocator.getBean<IncrementalExporter>().export()
        status = "Completed"
        persistentLog.info("Hub data export job completed successfully")
      } catch (e: Exception) {
        persistentLog.error("Hub data export failed: ${e.message}")
        status = "Failed"
      }
    }
  }
}
