package jetbrains.youtrack.ring

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.ring.persistence.ringSettings
import stubs.hub.HubServer
import org.junit.jupiter.api.Assertions.assertTrue
import stubs.launcher.Launcher

// One Hub server stand-in and one launched module for the whole test JVM, as a person starts them from the README.
object World {
    const val SERVICE_ID = "youtrack-test"
    const val SECRET = "test-secret"
    const val ROOT_PASSWORD = "root-password"

    /**
     * Port 0 picks a free port. The server starts once, when World is first used.
     */
    val hub = HubServer(0).apply { start() }

    /**
     * The properties are set before the module launches. lazy runs this block once for every test
     * in the JVM.
     */
    val running by lazy {
        mapOf(
            "jetbrains.youtrack.hub.url" to hub.url, "jetbrains.youtrack.hub.enabled" to "true",
            "jetbrains.youtrack.hub.serviceId" to SERVICE_ID, "jetbrains.youtrack.hub.serviceSecret" to SECRET,
            "jetbrains.youtrack.hub.bundleDistribution" to "true", "bundle.backend-api-token" to hub.bundleBackendToken,
            "jetbrains.youtrack.ring.configurator.internalUrl" to "http://127.0.0.1:${hub.port}/configurator"
        ).forEach { (k, v) -> System.setProperty(k, v) }
        Launcher(0, ROOT_PASSWORD).start()
    }

    // A REST call to the launched module; returns the status and the body.
    fun call(method: String, path: String, auth: String? = basic("root", ROOT_PASSWORD), body: String? = null): Pair<Int, String> =
        request(running.baseUrl + path.removePrefix("/"), method, auth, body)

    // A request to the Hub stand-in as a person makes it: its REST API, as Hub's own service unless told otherwise
    fun hubCall(method: String, path: String, body: String? = null, auth: String = basic("0-0-0-0-0", hub.hubServiceSecret)): JsonNode =
        request("${hub.url}/api/rest/$path", method, auth, body).let { (status, text) ->
            assertTrue(status < 300, "$method $path: $status $text")
            // A failing status already failed the assertion, so only a body from a success is
            // parsed.
            ObjectMapper().readTree(text)
        }

    private fun request(url: String, method: String, auth: String?, body: String?): Pair<Int, String> {
        val c = URL(url).openConnection() as HttpURLConnection
        c.requestMethod = method
        auth?.let { c.setRequestProperty("Authorization", it) }
        if (body != null) {
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(body.toByteArray()) }
        }
        // HttpURLConnection throws when inputStream is read for a status of 400 or more, so the
        // error body is read from errorStream instead, which may be null.
        val stream = if (c.responseCode < 400) c.inputStream else c.errorStream
        // A missing body gives an empty string, never null.
        return c.responseCode to (stream?.bufferedReader()?.readText() ?: "")
    }

    // Runs the block with the scheduled Hub event sync paused (it skips its runs while the integration is off)
    fun <T> withEventSyncPaused(block: () -> T): T {
        // finally turns the integration back on even when the block throws.
        transactional { ringSettings.enabled = false }
        try {
            return block()
        } finally {
            transactional { ringSettings.enabled = true }
        }
    }

    /**
     * The value is "Basic " followed by the Base64 of "login:password", as HTTP Basic
     * authentication requires.
     */
    fun basic(login: String, password: String) = "Basic " + Base64.getEncoder().encodeToString("$login:$password".toByteArray())
}
