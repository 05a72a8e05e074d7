// Stand-in for the host's configuration parameters (JVM system properties) and installation flags.
package jetbrains.charisma.main.config

object ConfigurationParameter {
    @JvmStatic
    fun getParameter(name: String): String? = System.getProperty(name)
}

object ConfigurationUtil {
    @get:JvmName("isYoutrackHostedValue")
    val isYoutrackHosted: Boolean get() = isYoutrackHosted()

    @JvmStatic
    fun isYoutrackHosted(): Boolean = ConfigurationParameter.getParameter("jetbrains.youtrack.hosted") == "true"

    @JvmStatic
    fun isTestMode(): Boolean = ConfigurationParameter.getParameter("jetbrains.youtrack.testMode") == "true"
}
