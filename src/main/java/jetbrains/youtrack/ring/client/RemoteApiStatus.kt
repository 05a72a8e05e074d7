/*
 * Lists the states of the Hub remote API, each with a user-facing status message. Every constant
 * overrides getMessage. With localized true it returns the localizer's text for a fixed key,
 * otherwise fixed English text. The nested Holder is a Spring component that keeps the current
 * state in an atomic reference.
 */
package jetbrains.youtrack.ring.client

import java.util.concurrent.atomic.AtomicReference
import jetbrains.youtrack.config.ringConfig
import jetbrains.youtrack.core.annotations.LocalScoped
import jetbrains.youtrack.core.l10n.localizer
import org.springframework.stereotype.Component

public enum class RemoteApiStatus {

    /**
     * The message depends on whether ring config is enabled. When enabled it asks the user to
     * restart to turn on sync, otherwise it just says not started.
     */
    NOT_INITIALIZED_YET {
        override fun getMessage(localized: Boolean): String {
            if (ringConfig.isEnabled) {
                return if (localized) localizer.localizedMsg("RemoteApiStatus.Not_started_yet_please_restart_YouTrack_to_enable_sync") else "Not started yet, please restart YouTrack to enable sync"
            } else {
                return if (localized) localizer.localizedMsg("RemoteApiStatus.Not_started") else "Not started"
            }
        }
    },

    INITIALIZING {
        override fun getMessage(localized: Boolean): String {
            return if (localized) localizer.localizedMsg("RemoteApiStatus.Initializing") else "Initializing..."
        }
    },

    FAILED_TO_START {
        override fun getMessage(localized: Boolean): String {
            return if (localized) localizer.localizedMsg("RemoteApiStatus.Initialization_error_see_log_files_for_details") else "Initialization error, see log files for details"
        }
    },

    INCOMPATIBLE_SERVER_DETECTED {
        override fun getMessage(localized: Boolean): String {
            return if (localized) localizer.localizedMsg("RemoteApiStatus.Incompatible_Hub_server_detected_see_log_files_for_details") else "Incompatible Hub server detected, see log files for details"
        }
    },

    UP_AND_RUNNING {
        override fun getMessage(localized: Boolean): String {
            return if (localized) localizer.localizedMsg("RemoteApiStatus.Active_syncing_everything") else "Active, syncing everything"
        }
    };

    /**
     * When localized is false, the text does not go through the localizer at all, which keeps it
     * usable where no localization context exists.
     */
    public abstract fun getMessage(localized: Boolean): String

    /**
     * Registered as bean "hubApiStatus" and local-scoped. It starts at NOT_INITIALIZED_YET until
     * someone sets a different state.
     */
    @Component(value = "hubApiStatus")
    @LocalScoped
    public class Holder : AtomicReference<RemoteApiStatus>(RemoteApiStatus.NOT_INITIALIZED_YET) {}
}
