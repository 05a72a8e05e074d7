/*
 * Checks the Hub client's connection test, the user agent and audit logging of its requests, and
 * the updates that write the YouTrack, mobile and Konnector service records back into Hub. Each
 * test touches World.running first, so the application is up before any Hub call. It then changes
 * Hub or the local settings and reads the result back through World.hub. Everything a test changes
 * is saved and put back in finally, so the tests do not depend on their order. stderrOf captures
 * the log output that the audit and slow-request checks look for.
 */
package jetbrains.youtrack.ring

import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URL
import jetbrains.youtrack.core.configuration.centralManager
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.ring.client.ConnectionTestResult
import jetbrains.youtrack.ring.client.HubClientFactory
import jetbrains.youtrack.ring.client.hubClientFactory
import jetbrains.youtrack.ring.client.ringApi
import jetbrains.youtrack.ring.persistence.XdRingSettings
import jetbrains.youtrack.ring.persistence.ringSettings
import jetbrains.youtrack.ring.rest.redirectUriRegistry
import jetbrains.youtrack.ring.sync.service.KonnectorService
import jetbrains.youtrack.ring.sync.service.RingService
import jetbrains.youtrack.ring.sync.service.YouTrackMobileService
import jetbrains.youtrack.ring.sync.service.YouTrackService
import jetbrains.youtrack.spring.runtime.ServiceLocator
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ConnectionAndServicesTest {
    @Test
    fun `connection test answers OK, every Hub request carries the user agent and writes reach the audit log`() {
        // Makes sure the application is running before its Hub traffic is measured.
        World.running
        // Only requests logged after this index count as this test's.
        val mark = World.hub.requestLog.size
        val err = stderrOf {
            assertEquals(ConnectionTestResult.OK, hubClientFactory.testConnection())
            // Updating the redirect URIs sends the POST to the service record that should appear
            // in the audit log.
            transactional { redirectUriRegistry.updateServiceRedirectUris() }
        }
        // sent by the anonymous client, the service client and the remote API's client
        val expected = listOf("GET /services/0-0-0-0-0", "GET /services/${World.SERVICE_ID}", "POST /services/${World.SERVICE_ID}")
            .map { it.replace(" /", " /hub/api/rest/") + " Hub Client Library (YouTrack ${centralManager.applicationVersion})" }
        val deadline = System.currentTimeMillis() + 2000 // the Hub stand-in logs a request after answering it
        // Each expected line gains the REST prefix and the agent suffix, for example "GET
        // /hub/api/rest/services/0-0-0-0-0 Hub Client Library (YouTrack <version>)". The loop
        // polls every 20 ms for up to 2 s.
        while (!World.hub.requestLog.drop(mark).containsAll(expected) && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertTrue(World.hub.requestLog.drop(mark).containsAll(expected), World.hub.requestLog.drop(mark).toString())
        // Writes are audited with the full Hub URL.
        assertTrue("ring.audit - POST ${World.hub.url}/api/rest/services/${World.SERVICE_ID}" in err, err)
        // Reads are not audited.
        assertFalse("ring.audit - GET" in err, err)
    }

    @Test
    fun `connection test tells a missing or forbidden URL, an unreachable Hub and a wrong service id or secret`() {
        World.running
        // ServerSocket(0) takes a free port and closes it straight away, so nothing listens there
        // and the connection must fail.
        val closedPort = ServerSocket(0).use { it.localPort }
        // connectFirst runs one connection test on the unchanged settings before the change is
        // applied.
        check(ConnectionTestResult.EMPTY_URL, connectFirst = true) { url = "" }
        check(ConnectionTestResult.FORBIDDEN_URL, connectFirst = true) { url = "https://hub.jetbrains.com" }
        check(ConnectionTestResult.CANT_CONNECT) { internalUrl = "http://127.0.0.1:$closedPort/hub" }
        // An unknown service id and a wrong secret each get a result of their own.
        check(ConnectionTestResult.SERVICE_NOT_REGISTERED) { serviceId = "ConnectionAndServicesTest-unknown" }
        check(ConnectionTestResult.SERVICE_WRONG_SECRET) { secret = "ConnectionAndServicesTest-wrong" }
    }

    @Test
    fun `a slow Hub answer is warned about`() {
        World.running
        // Port 0 lets the OS choose a free port.
        val slow = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Every path waits 3.2 s and then answers 404 with no body; that delay is what the warning
        // check below expects.
        slow.createContext("/") { Thread.sleep(3200); it.sendResponseHeaders(404, -1); it.close() }
        slow.start()
        try {
            val url = "http://127.0.0.1:${slow.address.port}/hub"
            val err = stderrOf { check(ConnectionTestResult.WRONG_URL) { internalUrl = url } }
            // The warning has to name the URL with its path and the time taken in ms.
            assertTrue(Regex("WARN .*SlowRequestMonitoringFilter - Request to Hub \\($url/\\S+\\) took \\d+ ms").containsMatchIn(err), err)
        } finally {
            // stop(0) shuts down without waiting for exchanges.
            slow.stop(0)
        }
    }

    @Test
    fun `YouTrack service update brings home URL, icon, version, vendor, redirect URIs and base URLs back into Hub`() {
        World.running
        // A snapshot of the record, written back in finally.
        val before = World.hub.find("services", World.SERVICE_ID)!!
        try {
            // Overwrites every field that update() is expected to restore, and clears baseUrls.
            World.hubCall("POST", "services/${World.SERVICE_ID}", """{"vendor":"x","homeUrl":"x","version":"0","iconUrl":"x","redirectUris":["./own"],"baseUrls":[]}""")
            transactional { ringApi.syncNow(); remoteApiSyncService.execute() } // the module learns that the base URLs are gone
            transactional { ServiceLocator.getBean<YouTrackService>().update() }
            val s = World.hub.find("services", World.SERVICE_ID)!!
            assertEquals(listOf(World.running.baseUrl, RingService.VERSION, "JetBrains"), listOf("homeUrl", "version", "vendor").map { s[it].asText() })
            assertTrue(s["iconUrl"].asText().startsWith("data:image/svg+xml"))
            // The module's three redirect URIs come first, and the foreign "./own" is kept after
            // them.
            assertEquals(listOf("./admin/hub", "./oauth", "./oauth?v2", "./own"), s["redirectUris"].map { it.asText() })
            // baseUrls is filled again with the running base URL.
            assertEquals(listOf(World.running.baseUrl), s["baseUrls"].map { it.asText() })
        } finally {
            World.hubCall("POST", "services/${World.SERVICE_ID}", before.toString())
        }
    }

    @Test
    fun `YouTrack Mobile service update sets its redirect URI and its vendor data`() {
        World.running
        // The mobile service's Hub id comes from its bean.
        val id = transactional { ServiceLocator.getBean<YouTrackMobileService>().uuid }
        val before = World.hub.find("services", id)!!
        try {
            World.hubCall("POST", "services/$id", """{"vendor":"x","version":"0","applicationName":"x","redirectUris":[]}""")
            transactional { ServiceLocator.getBean<YouTrackMobileService>().update() }
            val s = World.hub.find("services", id)!!
            // Arrays are compared as JSON text and scalars as text; "trusted" must end up false.
            assertEquals(listOf("YouTrack Mobile", RingService.VERSION, "JetBrains", "false", "[\"ytoauth://landing.url\"]"),
                listOf("applicationName", "version", "vendor", "trusted", "redirectUris").map { s[it].let { v -> if (v.isArray) "$v" else v.asText() } })
        } finally {
            World.hubCall("POST", "services/$id", before.toString())
        }
    }

    @Test
    fun `Konnector service is disabled without a key and registered, then updated, with one`() {
        World.running
        val konnector = ServiceLocator.getBean<KonnectorService>()
        transactional {
            // Keeps the key and the service id for the finally block.
            val (key, id) = ringSettings.konnectorKey to ringSettings.konnectorServiceId
            try {
                ringSettings.konnectorKey = null
                konnector.register()
                // With no key, register() stores the SERVICE_IS_DISABLED marker instead of a
                // service id.
                assertEquals(KonnectorService.SERVICE_IS_DISABLED, ringSettings.konnectorServiceId)
                ringSettings.konnectorKey = "ConnectionAndServicesTest-konnector"
                // Once there is a key, update() creates the Hub service and stores its id.
                konnector.update()
                val created = ringSettings.konnectorServiceId!!
                // The key is used both as the service key and as its secret.
                assertEquals(listOf("ConnectionAndServicesTest-konnector", "ConnectionAndServicesTest-konnector", "Konnector", "JetBrains"),
                    listOf("key", "secret", "applicationName", "vendor").map { World.hub.find("services", created)!![it].asText() })
                World.hubCall("POST", "services/$created", """{"vendor":"x"}""")
                // Another update repairs the overwritten vendor and keeps the same id.
                konnector.update()
                assertEquals(created, ringSettings.konnectorServiceId)
                assertEquals("JetBrains", World.hub.find("services", created)!!["vendor"].asText())
            } finally {
                ringSettings.konnectorKey = key; ringSettings.konnectorServiceId = id
            }
        }
    }

    // The connection test of a factory of its own (as on a fresh start; the shared one keeps its state) after a settings change.
    private fun check(expected: ConnectionTestResult, connectFirst: Boolean = false, change: XdRingSettings.() -> Unit) = transactional {
        // The whole check, including the restore, runs inside one transaction.
        val s = ringSettings
        // The four fields are saved by position and written back by the same indexes in finally.
        val saved = listOf(s.url, s.internalUrl, s.serviceId, s.secret)
        try {
            // A fresh HubClientFactory is used, not the shared hubClientFactory. With connectFirst
            // it first tests the unchanged settings.
            val factory = HubClientFactory().apply { if (connectFirst) testConnection() }
            // The change goes to the persistent settings that the factory reads on its next test.
            s.change()
            assertEquals(expected, factory.testConnection())
        } finally {
            s.url = saved[0]; s.internalUrl = saved[1]; s.serviceId = saved[2]; s.secret = saved[3]
        }
    }

    companion object {
        // What the loggers (the console appender, on stderr) print while the block runs.
        fun stderrOf(block: () -> Unit): String {
            // Keeps the real stderr so it can be restored even if the block throws.
            val old = System.err
            val buf = ByteArrayOutputStream()
            // Autoflush, so every log line reaches the buffer straight away.
            System.setErr(PrintStream(buf, true))
            try { block() } finally { System.setErr(old) }
            // Echoes the captured text to the real stderr so it still appears in the test output.
            return buf.toString().also { old.print(it) }
        }
    }
}
