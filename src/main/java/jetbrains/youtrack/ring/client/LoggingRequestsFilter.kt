/*
 * Logs every Hub client response, choosing the log level from the HTTP status. Response headers
 * are added to the log text only when trace logging is on.
 */
package jetbrains.youtrack.ring.client

import javax.ws.rs.client.ClientRequestContext
import javax.ws.rs.client.ClientResponseContext
import jetbrains.youtrack.api.ring.HubClientFilter
import mu.KLogging
import org.springframework.stereotype.Component

@Component
public class LoggingRequestsFilter : HubClientFilter {
    override fun handleResponse(request: ClientRequestContext, response: ClientResponseContext) {
        // 404 is tested first, so it logs at info instead of warn. Any status above 300 warns.
        // Everything else, including exactly 300, goes to trace: 500 warns, 404 is info and 200 is
        // trace.
        when {
            response.getStatus() == 404 -> logger.info{ formatRequest(request, response) }
            response.getStatus() > 300 -> logger.warn{ formatRequest(request, response) }
            else -> logger.trace{ formatRequest(request, response) }
        }
    }

    private fun formatRequest(request: ClientRequestContext, response: ClientResponseContext): String {
        val status = "${request.getMethod()} ${request.getUri()} ${response.getStatusInfo().statusCode} ${response.getStatusInfo().reasonPhrase}"
        // Headers are added only at trace level. Each one shows just its first value, one header
        // per line.
        if(logger.isTraceEnabled) {
            val headers = response.getHeaders().map{"${it.key}:${it.value.first()}"}.joinToString("\n")
            return "$status\n$headers"
        } else {
            return status
        }
    }

    companion object : KLogging() {
    }
}
