// Stand-in for the host's central configuration: application identity and integer parameters.
package jetbrains.youtrack.core.configuration

import jetbrains.charisma.main.config.ConfigurationParameter

val centralManager = CentralManager()

class CentralManager {
    val applicationName: String get() = ConfigurationParameter.getParameter("jetbrains.youtrack.applicationName") ?: "YouTrack"
    val applicationVersion: String get() = ConfigurationParameter.getParameter("jetbrains.youtrack.version") ?: "2024.3"
    val applicationBuild: String get() = ConfigurationParameter.getParameter("jetbrains.youtrack.build") ?: "0"
}

class IntParameter(val name: String, private val default: Int) {
    fun get(): Int = ConfigurationParameter.getParameter(name)?.toIntOrNull() ?: default

    companion object {
        fun fromConfig(name: String, default: Int) = IntParameter(name, default)
    }
}
