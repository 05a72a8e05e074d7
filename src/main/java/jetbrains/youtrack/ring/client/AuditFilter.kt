/*
 * Logs each non-GET Hub client call that returned a status below 400 to ringAuditLog as method
 * plus URI.
 */
package jetbrains.youtrack.ring.client

import javax.ws.rs.client.ClientRequestContext
import javax.ws.rs.client.ClientResponseContext

import jetbrains.youtrack.api.ring.HubClientFilter
import jetbrains.youtrack.ring.ringAuditLog

import org.springframework.stereotype.Service

/**
 * This filter adds missed information to HUB audit log
 */
@Service
class AuditFilter : HubClientFilter {
    override fun handleResponse(request: ClientRequestContext, response: ClientResponseContext) {
        if (!"GET".equals(request.method, ignoreCase = true) && response.status < 400) {
            val uri = request.uri.toString()
            // Token requests are left out of the log.
            if (!uri.endsWith("/oauth2/token")) {
                ringAuditLog.log(request.method + " " + request.uri)
            }
        }
    }
}
