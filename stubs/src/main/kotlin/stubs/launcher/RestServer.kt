// Stand-in for the host's web server: the JAX-RS resource beans on a loopback port, requests authenticated, in a store session.
package stubs.launcher

import com.sun.net.httpserver.Filter
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Base64
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.ws.rs.Path
import javax.ws.rs.WebApplicationException
import javax.ws.rs.container.ContainerRequestContext
import javax.ws.rs.container.ContainerResponseContext
import javax.ws.rs.container.ContainerResponseFilter
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.Response
import javax.ws.rs.ext.ExceptionMapper
import jetbrains.charisma.persistent.hubUuidResolver
import jetbrains.charisma.service.userService
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.principalManager
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.gaprest.transientEntityStore
import jetbrains.youtrack.hostbeans.HostRuntime
import mu.KLogging
import org.glassfish.jersey.jdkhttp.JdkHttpHandlerContainer
import org.glassfish.jersey.server.ContainerFactory
import org.glassfish.jersey.server.ResourceConfig
import org.glassfish.jersey.server.ServerProperties
import org.springframework.context.ApplicationContext

class RestServer(context: ApplicationContext, port: Int) {
    private val container = ContainerFactory.createContainer(
        JdkHttpHandlerContainer::class.java,
        ResourceConfig().registerInstances(*context.getBeansWithAnnotation(Path::class.java).values.toTypedArray())
            .register(SessionEndFilter::class.java).register(ErrorMapper::class.java)
            .property(ServerProperties.WADL_FEATURE_DISABLE, true)
    )
    private val executor: ExecutorService = Executors.newCachedThreadPool()
    /**
     * The server binds only to the loopback address, so unlike a YouTrack server it cannot be
     * reached from other hosts.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
        executor = this@RestServer.executor
        createContext("/", container).filters.add(HostRequestFilter())
    }

    val port: Int get() = server.address.port

    fun start() {
        server.start()
        container.applicationHandler.onStartup(container)
    }

    fun stop() {
        server.stop(0)
        executor.shutdownNow()
        container.applicationHandler.onShutdown(container)
    }

    private companion object : KLogging()

    // Authenticates as the host does and runs the request in a store session with that user logged in.
    private class HostRequestFilter : Filter() {
        override fun description() = "YouTrack authentication and store session"

        override fun doFilter(exchange: HttpExchange, chain: Chain) = transactional {
            val user = authenticate(exchange.requestHeaders.getFirst("Authorization"))
            if (user == null) {
                exchange.responseHeaders.add("WWW-Authenticate", "Basic realm=\"YouTrack\"")
                exchange.sendResponseHeaders(401, -1)
                exchange.close()
            } else {
                principalManager.setPrincipal(user)
                try {
                    chain.doFilter(exchange)
                } finally {
                    principalManager.setPrincipal(null)
                }
            }
        }

        // Basic: the IAuthenticationManager beans (null when none knows the login and password); Bearer: the Hub
        // token's user; otherwise, or for a token no user is found for, the guest.
        private fun authenticate(header: String?): XdUser? = when {
            header == null -> userService.guest
            header.startsWith("Basic ", ignoreCase = true) -> {
                val credentials = runCatching { String(Base64.getDecoder().decode(header.substring(6).trim())) }
                    .getOrDefault("").split(':', limit = 2)
                HostRuntime.authenticate(credentials[0], credentials.getOrNull(1))
            }
            header.startsWith("Bearer ", ignoreCase = true) -> try {
                hubUuidResolver.resolveUserByAuthHeader(header)?.user ?: userService.guest
            } catch (e: Exception) {
                logger.warn("Hub token check failed: ${e.message}")
                userService.guest
            }
            else -> userService.guest
        }
    }

    // Errors answer as JSON `{error, error_description}`; unexpected ones with 500.
    class ErrorMapper : ExceptionMapper<Exception> {
        override fun toResponse(e: Exception): Response {
            val answer = (e as? WebApplicationException)?.response
            if (answer?.hasEntity() == true) return answer
            if (answer == null) logger.error("REST request failed", e)
            val status = answer?.status ?: 500
            val body = mapOf("error" to Response.Status.fromStatusCode(status)?.reasonPhrase, "error_description" to e.message)
            return (answer?.let { Response.fromResponse(it) } ?: Response.status(status)).type(MediaType.APPLICATION_JSON).entity(body).build()
        }
    }

    // Commits the request's changes before the answer is written, or drops them when the answer is an error.
    class SessionEndFilter : ContainerResponseFilter {
        override fun filter(request: ContainerRequestContext, response: ContainerResponseContext) {
            transientEntityStore.threadSession?.let { if (response.status >= 400) it.revert() else it.flush() }
        }
    }
}
