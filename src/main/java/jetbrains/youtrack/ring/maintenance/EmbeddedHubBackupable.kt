/*
 * Exposes the embedded Hub database folder as an optional backup source, needed only when the
 * hubDatabaseLocation system property is set. Hub is switched to read-only mode before the folder
 * is copied and switched back afterwards, and that reset is retried on I/O failures. A failure to
 * change the mode is only logged and never stops the backup.
 */
package jetbrains.youtrack.ring.maintenance

import java.io.File
import java.io.IOException

import jetbrains.charisma.maintenance.database.FolderBackupStrategy
import jetbrains.charisma.maintenance.database.OptionalBackupable
import jetbrains.exodus.backup.Backupable
import jetbrains.youtrack.spring.runtime.ServiceLocator

import mu.KLogging

import org.springframework.stereotype.Component

/**
 * Backs up the embedded Hub database folder, switching Hub to read-only mode while the backup runs.
 * Only required when the embedded Hub database location is configured.
 */
@Component
class EmbeddedHubBackupable : OptionalBackupable {
  companion object: KLogging() {
    val EMBEDDED_HUB_DB: String? = System.getProperty("jetbrains.youtrack.backup.hubDatabaseLocation")
  }

  override fun getBackupable(): Backupable = Backupable { EmbeddedHubBackupStrategy() }

  override fun isRequired(): Boolean = EMBEDDED_HUB_DB != null

  /**
   * Construction throws IllegalStateException when the property is unset, so this must only be
   * reached when isRequired is true; the second argument is hub plus the file separator, e.g. hub/
   * on Unix.
   */
  private class EmbeddedHubBackupStrategy : FolderBackupStrategy(File(EMBEDDED_HUB_DB ?: throw IllegalStateException()), "hub${File.separator}") {
    override fun beforeBackup() {
      logger.debug("Backing up embedded Hub...")
      super.beforeBackup()
      try {
        ServiceLocator.getBean<HubReadOnlyManager>().setReadOnly(true)
      } catch (e: Exception) {
        logger.warn("Failed to switch embedded Hub to readonly mode for backup, will continue anyway", e)
      }
    }

    override fun afterBackup() {
      super.afterBackup()
      try {
        retry {
            ServiceLocator.getBean<HubReadOnlyManager>().setReadOnly(false)
        }
      } catch (e: Exception) {
        logger.warn("Failed to reset readonly flag for an embedded Hub after backup", e)
      }
      logger.debug("Embedded Hub completed")
    }

    /**
     * With the default countdown of 4, each I/O-caused failure sleeps 15 s and retries, then a
     * sixth unguarded call lets its exception escape: at most six calls and 75 s of sleep. Other
     * exceptions are rethrown at once.
     */
    private fun <T> retry(countdown: Int = 4, closure: () -> T): T {
      return try {
        closure()
      } catch (e: Exception) {
        if (e is IOException || e.cause is IOException) {
          Thread.sleep(15000)
          if (countdown > 0) {
            logger.info("IOException: ${e.message}, retrying")
            retry(countdown - 1, closure)
          } else {
            closure()
          }
        } else {
          throw e
        }
      }
    }
  }
}
