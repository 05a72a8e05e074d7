/*
 * Builds avatar URLs from the Hub base URL, either for a user or as a default for a login. The Hub
 * base URL is read from the ring settings once, on first use, and reused after that. When the Hub
 * is embedded, that base is cut down to a path, and the absolute variants add the scheme, host and
 * port of the notifications base URL in front.
 */
package jetbrains.youtrack.ring.impl

import java.net.URL
import java.net.URLEncoder

import jetbrains.jetpass.api.authority.User
import jetbrains.youtrack.api.ring.RingUrls
import jetbrains.youtrack.config.ringConfig
import jetbrains.youtrack.core.annotations.LocalScoped
import jetbrains.youtrack.core.persistent.XdNotificationsConfig
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.ring.client.ringApi
import jetbrains.youtrack.ring.getHubUuid
import jetbrains.youtrack.ring.persistence.ringSettings

import org.springframework.stereotype.Service

@Service("ringUrls")
@LocalScoped
class RingUrlsImpl : RingUrls {
    /**
     * Computed once for this instance and throws if no Hub URL is set; PUBLICATION lets threads
     * race with the first result kept, and the trailing slash is trimmed because callers append
     * paths starting with "/".
     */
    override val hubUrl: String by lazy(LazyThreadSafetyMode.PUBLICATION) {
        getRelativeHubUrl(ringSettings.url ?: error("No Hub URL configured yet")).trimEnd('/')
    }

    override fun getHubUserAvatarUrl(user: XdUser): String {
        val uuid = user.getHubUuid()
        // A user with no Hub UUID gets the generic default avatar.
        if (null == uuid) {
            return hubUrl + "/api/rest/avatar/default?s=48"
        } else {
            val userEntry: User? = ringApi.userDAO[uuid]
            val avatarUrl: String? = userEntry?.profile?.avatar?.url
            val avatarBaseUrl = hubUrl + "/api/rest/avatar/" + uuid + "?s=48"
            // Only the text after the last "etag=" is carried over, e.g. "...?etag=abc" gives
            // "<base>?s=48&etag=abc".
            if (avatarUrl != null && avatarUrl.contains("etag")) {
                return avatarBaseUrl + "&etag=" + avatarUrl.split("etag=").last()
            } else {
                return avatarBaseUrl
            }
        }
    }

    override fun getAbsoluteHubUserAvatarUrl(user: XdUser): String {
        return getAbsoluteUrl(getHubUserAvatarUrl(user))
    }

    private fun getAbsoluteUrl(hubUserAvatarUrl: String) = if (ringConfig.hasEmbeddedHub) {
        val baseUrl = XdNotificationsConfig.get().baseUrl
        val hubUrl = URL(baseUrl!!)
        val portPart = if (hubUrl.port == -1) "" else ":${hubUrl.port}"
        "${hubUrl.protocol}://${hubUrl.host}$portPart${hubUserAvatarUrl}"
    } else {
        hubUserAvatarUrl
    }

    override fun getAbsoluteDefaultAvatarUrl(login: String) = getAbsoluteUrl(getDefaultAvatarUrl(login))
    /**
     * The login is UTF-8 URL-encoded so characters such as '&' or spaces cannot break the query
     * string.
     */
    override fun getDefaultAvatarUrl(login: String) =
        "${hubUrl}/api/rest/avatar/default?s=48&username=${URLEncoder.encode(login, "UTF-8")}"

    /**
     * An absolute URL is reduced to its path, plus the query if it is non-empty, only when the Hub
     * is embedded; anything starting with "/" passes through unchanged.
     */
    private fun getRelativeHubUrl(absoluteUrl: String) = when {
        ringConfig.hasEmbeddedHub && !absoluteUrl.startsWith("/") -> with(URL(absoluteUrl)) {
            val query = this.query
            if (query != null && query.length > 0) {
                "${path}?${query}"
            } else {
                path
            }
        }
        else -> absoluteUrl
    }
}
