/*
 * Mirrors notifications config entities to Hub through the notification config adapter: export
 * when added, update after each change, and nothing on removal. Before constraints run, a guard
 * refuses to switch SMTP off while Hub's public settings require email verification.
 */
package jetbrains.youtrack.ring.listeners.db

import jetbrains.charisma.main.YouTrackInit
import jetbrains.youtrack.core.l10n.LocalizationObject
import jetbrains.youtrack.core.l10n.LocalizedLogicException
import jetbrains.youtrack.core.persistent.XdNotificationsConfig
import jetbrains.youtrack.ring.export.hubAdapterFactory
import jetbrains.youtrack.ring.client.ringApi
import jetbrains.youtrack.ring.persistence.ringSettings

class NotificationsConfigEntityListener : HubReplicatingEntityAdapter<XdNotificationsConfig>() {

    override fun added(added: XdNotificationsConfig) {
        hubAdapterFactory.notificationConfigAdapter.export(added)
    }

    override fun updatedSyncBeforeConstraints(old: XdNotificationsConfig, current: XdNotificationsConfig) {
        // The base adapter's handling runs first, before the SMTP guard.
        super.updatedSyncBeforeConstraints(old, current)
        // Fires only after YouTrack initialization, only with Ring enabled, and only on a
        // true-to-false SMTP transition; turning SMTP on or leaving it unchanged passes.
        if (YouTrackInit.isInitFinished() && ringSettings.enabled
                && old.enableSmtp && !current.enableSmtp) {
            val isEmailVerificationRequired = ringApi.settingsDAO.publicSettings.isEmailVerificationRequired
            if (isEmailVerificationRequired) {
                // The exception propagates out of the listener, so the switch-off is not completed
                // and the caller receives the localized message.
                throw LocalizedLogicException(LocalizationObject("NotificationsConfigEntityListener.You_cannot_disable_the_SMTP_notification"))
            }
        }
    }

    override fun updated(old: XdNotificationsConfig, current: XdNotificationsConfig) {
        hubAdapterFactory.notificationConfigAdapter.update(current)
    }

    override fun removed(removed: XdNotificationsConfig) {
    }


    /**
     * Returning true treats every change as relevant to Hub, whatever fields differ.
     */
    override fun areChangesInterestingForHub(old: XdNotificationsConfig, current: XdNotificationsConfig): Boolean {
        return true
    }

}
