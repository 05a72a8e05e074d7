/*
 * Checks the admin REST endpoints for Hub integration jobs and the export log. get asserts a 200
 * and parses the JSON, job picks a listed job by display name, and runJob starts it and polls the
 * list. The tests cover the listing order, refusal while another job holds the runner, 403 for
 * guests, a failed status, and the log's cap of the 50 newest messages.
 */
package jetbrains.youtrack.ring

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import jetbrains.youtrack.core.job.JobState
import jetbrains.youtrack.core.job.LocalJob
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.ring.client.hubClientFactory
import jetbrains.youtrack.ring.persistence.persistentLog
import jetbrains.youtrack.ring.persistence.quickfix.XdUnknownResourceQuickFix
import jetbrains.youtrack.ring.rest.hubIntegrationJobRunner
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class HubJobsRestTest {
    private val json = ObjectMapper()

    private fun get(path: String): JsonNode = World.call("GET", path).let { assertEquals(200, it.first); json.readTree(it.second) }

    private fun job(name: String) = get("admin/hub/jobs").first { it["name"].asText() == name }

    // Starts the job over REST and waits until it reports its end.
    private fun runJob(name: String): String {
        assertEquals(200, World.call("POST", "admin/hub/jobs/${job(name)["id"].asText()}", body = "{}").first)
        // Polls up to 200 times, 50 ms apart (about 10 s), until running is false and the status
        // ends in completed or failed, ignoring case. The return inside repeat's lambda returns
        // from runJob itself.
        repeat(200) { job(name).takeIf { !it["running"].asBoolean() && it["status"].asText().matches(Regex("(?i).*(completed|failed)")) }?.let { return it["status"].asText() }; Thread.sleep(50) }
        error("$name did not end")
    }

    @Test
    fun `the four jobs are listed in order and a POST runs the export`() {
        World.running
        val jobs = get("admin/hub/jobs")
        assertEquals(listOf("Sync", "Export", "Run diagnostics", "Invalidate caches"), jobs.map { it["name"].asText() })
        assertTrue(jobs.all { it["description"].asText().isNotBlank() && it.has("running") && it.has("status") })
        val start = System.currentTimeMillis()
        // The export reports completed even though its log says the license is invalid and actions
        // were skipped.
        assertEquals("hub-data-export completed", runJob("Export"))
        assertTrue(get("admin/hub/exportLog").any {
            it["message"].asText() == "Hub's license is invalid, skipping export actions" && it["timestamp"].asLong() >= start
        })
    }

    @Test
    fun `a second job is refused while one runs, and a guest may neither list nor start jobs`() {
        World.running
        val exportId = job("Export")["id"].asText()
        val latch = CountDownLatch(1)
        // Holds the runner until the latch is counted down, or for 10 s at most.
        val blocker = object : LocalJob() {
            override fun execute() { latch.await(10, TimeUnit.SECONDS) }
        }
        hubIntegrationJobRunner.submitJob(blocker)
        try {
            val refused = World.call("POST", "admin/hub/jobs/$exportId", body = "{}")
            // A refusal arrives as a 500 whose body carries the runner's message.
            assertEquals(500, refused.first)
            assertTrue(refused.second.contains("there's a ring job already running"), refused.second)
        } finally {
            latch.countDown()
            // Waits until the blocker leaves PENDING and RUNNING, so later tests find the runner
            // free.
            while (blocker.state == JobState.PENDING || blocker.state == JobState.RUNNING) Thread.sleep(10)
        }
        // auth = null sends no credentials.
        assertEquals(403, World.call("GET", "admin/hub/jobs", auth = null).first)
        assertEquals(403, World.call("POST", "admin/hub/jobs/$exportId", auth = null, body = "{}").first)
    }

    @Test
    fun `a job that fails keeps the failed status`() {
        World.running
        // Sets the service's secret directly in Hub through its services endpoint, signed with the
        // Hub service secret.
        fun secret(value: String) = (URL("${World.hub.url}/api/rest/services/${World.SERVICE_ID}").openConnection() as HttpURLConnection).run {
            requestMethod = "POST"; doOutput = true
            setRequestProperty("Authorization", World.basic("0-0-0-0-0", World.hub.hubServiceSecret))
            outputStream.use { it.write("""{"secret":"$value"}""".toByteArray()) }
            assertEquals(200, responseCode)
        }
        // the scheduled event sync paused, so that the job, not the sync's connection test, meets the wrong secret first
        World.withEventSyncPaused {
            secret("changed-in-hub")
            try {
                assertEquals("hub-mapping-validation failed", runJob("Run diagnostics"))
            } finally {
                // Restores the secret and reconnects even when the assertion fails, so later tests
                // keep a working connection.
                secret(World.SECRET)
                transactional { hubClientFactory.testConnection() }
            }
        }
        assertTrue(get("admin/hub/exportLog").any { it["message"].asText() == "Hub mapping validation job failed: Wrong service secret" })
    }

    @Test
    fun `integration log messages reach the export log, which lists the newest 50`() {
        World.running
        // Logged first, with a 5 ms gap after it. Then 48 infos, a warn and an error make 50 newer
        // messages, which push this one out of the list.
        persistentLog.info("HubJobsRestTest oldest")
        Thread.sleep(5)
        repeat(48) { persistentLog.info("HubJobsRestTest info $it") }
        persistentLog.warn("HubJobsRestTest warn")
        // The error carries a quick-fix entity, so it is logged inside a transaction.
        transactional { persistentLog.error("HubJobsRestTest error", XdUnknownResourceQuickFix.new("HubJobsRestTest-res", "HJ")) }
        val list = get("admin/hub/exportLog")
        assertEquals(50, list.size())
        val log = list.associateBy { it["message"].asText() }
        assertTrue("HubJobsRestTest oldest" !in log)
        // Each pair is (error, hasQuickFix): info has neither, warn counts as an error without a
        // fix, and error has both.
        val flags = listOf("info 47", "warn", "error").map { log.getValue("HubJobsRestTest $it").let { m -> m["error"].asBoolean() to m["hasQuickFix"].asBoolean() } }
        assertEquals(listOf(false to false, true to false, true to true), flags)
    }
}
