/*
 * Pushes the local notification settings to Hub. The refactoring is marked applied only if the
 * update succeeds, so a failure is logged and it stays unapplied.
 */
package jetbrains.youtrack.ring.refactoring

import jetbrains.youtrack.core.persistent.XdNotificationsConfig
import jetbrains.youtrack.refactoring.XdRefactoring
import jetbrains.youtrack.ring.export.hubAdapterFactory

class RefactoringSyncSMTPDefaults: XdRefactoring() {
    override fun apply() {
        try {
            hubAdapterFactory.notificationConfigAdapter.update(XdNotificationsConfig.get())
            markApplied()
        } catch (e: Exception) {
            logger.warn("Failed to sync SMTP defaults", e)
        }
    }
}
