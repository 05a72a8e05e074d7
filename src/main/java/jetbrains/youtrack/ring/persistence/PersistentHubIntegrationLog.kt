/*
 * Writes hub integration messages at info, warn and error level into the XdExportLog held by the
 * ring settings profile, running each write inside its own transactional block.
 */
package jetbrains.youtrack.ring.persistence

import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.ring.persistence.quickfix.XdHubMappingQuickFix
import org.springframework.stereotype.Component

@Component
class PersistentHubIntegrationLog {
  /**
   * Re-read on every access, so each write targets whatever profile the settings hold at that
   * moment.
   */
  private val persistentLog: XdExportLog
    get() = ringSettings.profile

  fun info(message: String) {
    transactional { persistentLog.info(message) }
  }

  fun warn(message: String) {
    transactional { persistentLog.warn(message) }
  }

  fun warn(message: String, throwable: Throwable) {
    transactional { persistentLog.warn(message, throwable) }
  }

  fun error(message: String) {
    transactional { persistentLog.error(message) }
  }

  fun error(message: String, throwable: Throwable) {
    transactional {
      persistentLog.error(message, throwable)
    }
  }

  fun error(message: String, quickfix: XdHubMappingQuickFix) {
    transactional {
      // Passes null for the throwable and attaches the quick fix as the third argument.
      persistentLog.error(message, null, quickfix)
    }
  }
}
