/*
 * Adds a fixed User-Agent header, naming the application version, to every Hub request.
 */
package jetbrains.youtrack.ring.client

import javax.ws.rs.client.ClientRequestContext
import javax.ws.rs.core.HttpHeaders
import jetbrains.youtrack.api.ring.HubClientFilter
import jetbrains.youtrack.core.configuration.centralManager
import org.springframework.stereotype.Component

@Component
public class UserAgentFilter : HubClientFilter {
    /**
     * The value is built lazily on the first request, then reused, so the version is read only
     * once.
     */
    val agent : String by lazy {"Hub Client Library (YouTrack ${centralManager.applicationVersion})"}

    override fun handleRequest(request: ClientRequestContext) {
        request.getHeaders().add(HttpHeaders.USER_AGENT, agent)
    }
}
