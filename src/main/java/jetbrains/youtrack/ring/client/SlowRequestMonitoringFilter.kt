/*
 * Times each Hub request. The start time is stored as a request property when the request goes
 * out. When the response comes back, the elapsed time is computed and a warning is logged if it is
 * too slow.
 */
package jetbrains.youtrack.ring.client

import javax.ws.rs.client.ClientRequestContext
import javax.ws.rs.client.ClientResponseContext
import jetbrains.youtrack.api.ring.HubClientFilter
import mu.KLogging
import org.springframework.stereotype.Component

@Component
public class SlowRequestMonitoringFilter : HubClientFilter {
    override fun handleRequest(request: ClientRequestContext) {
        request.setProperty(TIMESTAMP, System.currentTimeMillis())
    }

    override fun handleResponse(request: ClientRequestContext, response: ClientResponseContext) {
        // This depends on handleRequest having stored the timestamp on this same request first.
        // For example, a start of 1000 and a response at 4500 gives 3500 ms, which warns. Exactly
        // 3000 ms does not.
        val reqTime = System.currentTimeMillis() - (request.getProperty(TIMESTAMP) as Long)
        if (reqTime > 3000) {
            logger.warn("Request to Hub (" + request.getUri() + ") took " + reqTime + " ms")
        }
    }

    companion object : KLogging() {
        const val TIMESTAMP = "request_start_time"
    }
}
