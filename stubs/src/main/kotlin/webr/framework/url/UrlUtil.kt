// Stand-in for the host's URL utilities: the globally configured base URL of the server.
package webr.framework.url

import jetbrains.charisma.main.config.ConfigurationParameter

object UrlUtil {
    @JvmStatic
    fun getGlobalBaseUrl(): String? = ConfigurationParameter.getParameter("jetbrains.youtrack.baseUrl")
}
