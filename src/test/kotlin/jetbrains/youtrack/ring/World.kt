package jetbrains.youtrack.ring

import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64
import stubs.hub.HubServer
import stubs.launcher.Launcher

// One Hub server stand-in and one launched module for the whole test JVM, as a person starts them from the README.
object World {
    const val SERVICE_ID = "youtrack-test"
    const val SECRET = "test-secret"
    const val ROOT_PASSWORD = "root-password"

    val hub = HubServer(0).apply { start() }

    val running by lazy {
        mapOf(
            "jetbrains.youtrack.hub.url" to hub.url, "jetbrains.youtrack.hub.enabled" to "true",
            "jetbrains.youtrack.hub.serviceId" to SERVICE_ID, "jetbrains.youtrack.hub.serviceSecret" to SECRET
        ).forEach { (k, v) -> System.setProperty(k, v) }
        Launcher(0, ROOT_PASSWORD).start()
    }

    // A REST call to the launched module; returns the status and the body.
    fun call(method: String, path: String, auth: String? = basic("root", ROOT_PASSWORD), body: String? = null): Pair<Int, String> {
        val c = URL(running.baseUrl + path.removePrefix("/")).openConnection() as HttpURLConnection
        c.requestMethod = method
        auth?.let { c.setRequestProperty("Authorization", it) }
        if (body != null) {
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(body.toByteArray()) }
        }
        val stream = if (c.responseCode < 400) c.inputStream else c.errorStream
        return c.responseCode to (stream?.bufferedReader()?.readText() ?: "")
    }

    fun basic(login: String, password: String) = "Basic " + Base64.getEncoder().encodeToString("$login:$password".toByteArray())
}
