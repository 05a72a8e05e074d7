/*
 * Adapts the injected HubClientFilter beans to JAX-RS filtering: each outgoing request and each
 * received response is passed to every filter in list order.
 */
package jetbrains.youtrack.ring.client

import javax.ws.rs.client.ClientRequestContext
import javax.ws.rs.client.ClientRequestFilter
import javax.ws.rs.client.ClientResponseContext
import javax.ws.rs.client.ClientResponseFilter

import jetbrains.youtrack.api.ring.HubClientFilter
import jetbrains.youtrack.core.annotations.LocalScoped

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@LocalScoped
@Component
class HubClientFilterStack @Autowired constructor(private val filters: List<HubClientFilter>) : ClientRequestFilter, ClientResponseFilter {

    /**
     * If no HubClientFilter beans exist, the list is empty and both methods do nothing. An
     * exception thrown by one filter stops the filters after it.
     */
    override fun filter(request: ClientRequestContext) = filters.forEach { it.handleRequest(request) }

    override fun filter(request: ClientRequestContext, response: ClientResponseContext) =
        filters.forEach { it.handleResponse(request, response) }
}
