// Stand-in for the Hub server: HTTP API (collections, OAuth2, event feed), the reCAPTCHA verify service and the bundle's
// configurator (settings posted with its backend token) on loopback.
package stubs.hub

import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ObjectNode
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.slf4j.LoggerFactory
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

class HubServer(port: Int = 0, contextPath: String = "/hub", bundleToken: String? = null) {
    private class Caller(val author: String?, val userId: String?)
    private class Token(val userId: String, val expires: Long)

    private val mapper = ObjectMapper()
    private val random = SecureRandom()
    private val contextPath = "/" + contextPath.trim('/')
    private val apiPath = (if (this.contextPath == "/") "" else this.contextPath) + "/api/rest"
    val hubServiceSecret: String = randomString()
    val bundleBackendToken: String = bundleToken ?: randomString()
    val bundleSettings: MutableMap<String, String> = ConcurrentHashMap()
    private val store = HubStore(mapper, hubServiceSecret)
    private val tokens = ConcurrentHashMap<String, Token>()
    private val captchas = ConcurrentHashMap<String, String>()
    private val captchaSecrets = ConcurrentHashMap.newKeySet<String>()
    private val log = ArrayDeque<String>()
    private val threads = AtomicInteger()
    private val executor: ExecutorService = Executors.newCachedThreadPool { r ->
        Thread(r, "hub-server-" + threads.incrementAndGet()).apply { isDaemon = true }
    }
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0).apply {
        createContext(apiPath) { ex -> serve(ex) { api(ex) } }
        createContext("/recaptcha") { ex -> serve(ex) { recaptcha(ex) } }
        createContext("/configurator/api/settings") { ex -> serve(ex) { configurator(ex) } }
        executor = this@HubServer.executor
    }

    val port: Int get() = http.address.port
    val url: String get() = "http://127.0.0.1:$port" + (if (contextPath == "/") "" else contextPath)
    val requestLog: List<String> get() = synchronized(log) { log.toList() }

    fun start() = http.start().also { logger.info("Hub server stand-in listening at {}", url) }

    fun stop() {
        http.stop(0)
        executor.shutdownNow()
    }

    fun issueToken(userId: String, permanent: Boolean): String {
        store.get("users", userId)
        val token = (if (permanent) "perm:" else "") + randomString()
        tokens[token] = Token(userId, if (permanent) Long.MAX_VALUE else System.currentTimeMillis() + 3600_000)
        return token
    }

    /**
     * Real reCAPTCHA tokens come from the widget in a browser. Here a token is handed out
     * directly, tied to one secret and accepted by a single siteverify call.
     */
    fun issueCaptchaToken(secret: String): String = randomString().also { captchas[it] = secret; captchaSecrets += secret }

    fun find(collection: String, id: String): ObjectNode? = store.find(collection, id)

    private fun api(ex: HttpExchange): JsonNode {
        val segs = ex.requestURI.rawPath.removePrefix(apiPath).split('/').filter { it.isNotEmpty() }.map { URLDecoder.decode(it, Charsets.UTF_8) }
        val m = ex.requestMethod
        // Only $skip, $top, query and after are read from the query string. Hub's fields
        // parameter, which chooses the returned fields, is ignored, so whole stored objects come
        // back.
        val params = form(ex.requestURI.rawQuery)
        if (segs == listOf("oauth2", "token") && m == "POST") return passwordGrant(ex, params + form(String(ex.requestBody.readBytes(), Charsets.UTF_8)))
        val who = caller(ex.requestHeaders.getFirst("Authorization"))
        val skip = params["\$skip"]?.toIntOrNull() ?: 0
        val top = params["\$top"]?.toIntOrNull() ?: -1
        fun writer() = who.author ?: throw HubException(401, "unauthorized", "Authentication required")
        fun body(): ObjectNode = ex.requestBody.readBytes().let { if (it.isEmpty()) mapper.createObjectNode() else mapper.readTree(it) } as? ObjectNode
            ?: throw HubException(400, "bad_request", "A JSON object is expected")
        fun out(c: String, n: ObjectNode): ObjectNode = n.also {
            if (c == "services" && who.author == null) (if (n.has("items")) n.path("items").toList() else listOf(n)).forEach { (it as ObjectNode).remove("secret") }
        }
        val c = segs.firstOrNull() ?: throw HubException(404, "not_found", "No resource at ${ex.requestURI.rawPath}")
        return when {
            c == "events" && segs.size == 1 && m == "GET" -> store.events(params["after"]?.toLongOrNull() ?: 0, top)
            segs == listOf("users", "me") && m == "GET" -> store.get("users", who.userId ?: throw HubException(401, "unauthorized", "A user token is required"))
            c == "users" && segs.size == 3 && segs[2] == "permanenttokens" && m == "POST" ->
                writer().let { mapper.createObjectNode().put("token", issueToken(segs[1], true)) }
            c == "userdetails" && segs.size == 2 && m == "GET" -> store.detail(segs[1])
            c == "userdetails" && segs.size == 2 && m == "POST" -> store.mergeDetail(segs[1], body(), writer())
            segs.size == 1 && m == "GET" -> out(c, store.page(c, params["query"], skip, top))
            segs.size == 1 && m == "POST" -> body().let { b ->
                // A service may register itself anonymously; it is then the author of its creation
                if (c == "services" && who.author == null) store.create(c, b.apply { if (path("id").asText("").isBlank()) put("id", HubStore.uuid()) }, b.path("id").asText())
                else store.create(c, b, writer())
            }
            segs.size == 2 && m == "GET" -> out(c, store.get(c, segs[1]))
            segs.size == 2 && m == "POST" -> store.merge(c, segs[1], body(), writer())
            segs.size == 2 && m == "DELETE" -> store.delete(c, segs[1], writer())
            segs.size == 3 && m == "GET" -> store.subPage(c, segs[1], segs[2], skip, top)
            segs.size == 3 && m == "POST" -> store.subAdd(c, segs[1], segs[2], body(), writer())
            segs.size == 4 && m == "DELETE" -> store.subRemove(c, segs[1], segs[2], segs[3], writer())
            else -> throw if (segs.size in 1..4) HubException(405, "method_not_allowed", "No $m ${ex.requestURI.rawPath}")
                else HubException(404, "not_found", "No resource at ${ex.requestURI.rawPath}")
        }
    }

    private fun caller(header: String?): Caller = when {
        header == null -> Caller(null, null)
        header.startsWith("Basic ", true) -> Caller(serviceAuth(header), null)
        header.startsWith("Bearer ", true) -> {
            val t = tokens[header.substring(7).trim()]?.takeIf { it.expires > System.currentTimeMillis() && store.find("users", it.userId) != null }
                ?: throw HubException(401, "invalid_token", "Unknown or expired token")
            Caller(t.userId, t.userId)
        }
        else -> throw HubException(401, "unauthorized", "Unsupported authorization")
    }

    private fun serviceAuth(header: String): String {
        val (id, secret) = try { String(Base64.getDecoder().decode(header.substring(6).trim()), Charsets.UTF_8).split(':', limit = 2) }
            catch (e: Exception) { listOf("", "") }.let { it[0] to it.getOrElse(1) { "" } }
        val known = store.serviceSecret(id) ?: throw HubException(401, "unauthorized_client", "Service not registered")
        if (known != secret) throw HubException(401, "invalid_client", "Wrong service secret")
        return id
    }

    private fun passwordGrant(ex: HttpExchange, form: Map<String, String>): JsonNode {
        serviceAuth(ex.requestHeaders.getFirst("Authorization")?.takeIf { it.startsWith("Basic ", true) }
            ?: throw HubException(401, "unauthorized_client", "Service not registered"))
        // Hub also serves other OAuth 2.0 grants, such as client credentials and authorization
        // code. Here every grant but password is refused.
        if (form["grant_type"] != "password") throw HubException(400, "unsupported_grant_type", "Only the password grant is supported")
        val user = store.checkPassword(form["username"] ?: "", form["password"] ?: "")
        val token = issueToken(user.path("id").asText(), false)
        return mapper.createObjectNode().put("access_token", token).put("token_type", "bearer").put("expires_in", 3600)
            .put("scope", form["scope"] ?: "").put("user_id", user.path("id").asText())
    }

    private fun recaptcha(ex: HttpExchange): JsonNode {
        if (ex.requestMethod != "POST") throw HubException(405, "method_not_allowed", "POST expected")
        val form = form(ex.requestURI.rawQuery) + form(String(ex.requestBody.readBytes(), Charsets.UTF_8))
        val secret = form["secret"] ?: ""
        return when (ex.requestURI.rawPath) {
            "/recaptcha/issue" -> mapper.createObjectNode().put("token", issueCaptchaToken(secret.ifBlank { throw HubException(400, "bad_request", "secret expected") }))
            "/recaptcha/api/siteverify" -> {
                // Google's siteverify answers a blank secret with missing-input-secret and a
                // reused token with timeout-or-duplicate. Here a blank or unknown secret gives
                // invalid-input-secret. A response that is missing, unknown, already used or
                // issued for another secret gives invalid-input-response. The answer also lacks
                // challenge_ts and hostname.
                val error = when {
                    secret.isBlank() || secret !in captchaSecrets -> "invalid-input-secret"
                    !captchas.remove(form["response"] ?: "", secret) -> "invalid-input-response"
                    else -> null
                }
                mapper.createObjectNode().put("success", error == null).also { r -> error?.let { r.putArray("error-codes").add(it) } }
            }
            else -> throw HubException(404, "not_found", "No resource at ${ex.requestURI.rawPath}")
        }
    }

    // The bundle's configurator keeps the latest value of each setting posted with its backend token and answers the
    // setting it stored
    private fun configurator(ex: HttpExchange): JsonNode? {
        if (ex.requestMethod != "POST") throw HubException(405, "method_not_allowed", "POST expected")
        if (form(ex.requestURI.rawQuery)["bundleBackendToken"] != bundleBackendToken) throw HubException(403, "forbidden", "Wrong bundle backend token")
        val property = mapper.readTree(ex.requestBody.readBytes()).path("property")
        val name = property.path("name").asText("").ifBlank { throw HubException(400, "bad_request", "property.name expected") }
        val value = property.path("value").asText()
        bundleSettings[name] = value
        logger.info("Bundle setting {} = {}", name, value)
        return property
    }

    private fun serve(ex: HttpExchange, block: () -> JsonNode?) {
        var status = 200
        val result = try { block() } catch (e: HubException) {
            status = e.status; error(e.error, e.message)
        } catch (e: JsonProcessingException) {
            status = 400; error("bad_request", e.originalMessage)
        } catch (e: Exception) {
            logger.warn("Request {} {} failed", ex.requestMethod, ex.requestURI, e)
            status = 500; error("server_error", e.toString())
        }
        val bytes = result?.let { mapper.writeValueAsBytes(it) }
        if (bytes != null) ex.responseHeaders.set("Content-Type", "application/json;charset=UTF-8")
        val ua = ex.requestHeaders.getFirst("User-Agent")
        synchronized(log) {
            log.addLast("${ex.requestMethod} ${ex.requestURI.rawPath} $ua")
            while (log.size > 10_000) log.removeFirst()
        }
        ex.sendResponseHeaders(status, bytes?.size?.toLong() ?: -1)
        ex.responseBody.use { bytes?.let(it::write) }
        logger.info("{} {} {} {}", ex.requestMethod, ex.requestURI.rawPath, status, ua)
    }

    private fun error(error: String, description: String?) = mapper.createObjectNode().put("error", error).put("error_description", description)

    private fun form(s: String?): Map<String, String> = s.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
        val (k, v) = (it.split('=', limit = 2) + "").map { p -> URLDecoder.decode(p, Charsets.UTF_8) }
        k to v
    }

    private fun randomString() = ByteArray(24).also { random.nextBytes(it) }.let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }

    companion object {
        private val logger = LoggerFactory.getLogger(HubServer::class.java)
    }
}

fun main(args: Array<String>) {
    fun arg(name: String) = args.indexOfFirst { it == name || it.startsWith("$name=") }.takeIf { it >= 0 }
        ?.let { i -> args[i].substringAfter("=", "").ifEmpty { args.getOrNull(i + 1) ?: "" } }
    val server = HubServer(arg("--port")?.toInt() ?: 8090, bundleToken = arg("--bundle-token"))
    server.start()
    println("Hub server stand-in at ${server.url} (service ${HubStore.HUB_SERVICE}, secret ${server.hubServiceSecret}, " +
        "bundle configurator at http://127.0.0.1:${server.port}/configurator with token ${server.bundleBackendToken})")
    Thread.currentThread().join()
}
