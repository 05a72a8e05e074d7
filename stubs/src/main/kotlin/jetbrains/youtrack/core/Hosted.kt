// Stand-in for the host's hosting flag (a cloud-hosted installation), read from configuration.
package jetbrains.youtrack.core

import jetbrains.charisma.main.config.ConfigurationUtil

val isYoutrackHosted: Boolean get() = ConfigurationUtil.isYoutrackHosted
