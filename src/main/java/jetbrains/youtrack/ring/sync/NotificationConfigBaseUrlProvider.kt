/*
 * Reports the notification config base URL as an accepted base URL; on hosted installs it also
 * adds the variant with the "/youtrack" suffix removed or appended.
 */
package jetbrains.youtrack.ring.sync

import jetbrains.charisma.main.config.ConfigurationUtil
import jetbrains.charisma.persistent.xdNotificationsConfig
import jetbrains.youtrack.api.ring.BaseUrlProvider

import org.springframework.stereotype.Service

@Service
class NotificationConfigBaseUrlProvider : BaseUrlProvider {
    override fun getBaseUrls(): MutableCollection<String?> {
        val result: MutableCollection<String?> = ArrayList()
        // This is added even when null, so the result can hold a null entry.
        result.add(xdNotificationsConfig.baseUrl)
        if (ConfigurationUtil.isYoutrackHosted) {
            // also accept the base URL with the "/youtrack" suffix toggled
            val baseUrl = xdNotificationsConfig.baseUrl
            if (baseUrl != null) {
                if (baseUrl.endsWith("/youtrack")) {
                    // The cut is at the first "/youtrack", so "host/youtrack" gives "host".
                    result.add(baseUrl.substringBefore("/youtrack"))
                } else {
                    result.add("$baseUrl/youtrack")
                }
            }
        }
        return result
    }
}
