/*
 * Checks three Hub integration jobs end to end against the test Hub in World: a full data sync,
 * the same sync when later pages fail, and cache invalidation. Each test first puts data into Hub
 * through its REST API using hub and create. It then starts a job through the admin endpoint with
 * runJob. Polling in await runs the event sync and evaluates its condition in one transaction, so
 * pending Hub events are applied before each check. Assertions look up local entities by Hub id
 * and read the integration log messages written since the test started.
 */
package jetbrains.youtrack.ring

import com.fasterxml.jackson.databind.JsonNode
import com.sun.net.httpserver.HttpServer
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import java.util.UUID
import jetbrains.charisma.keyword.prefixTrees
import jetbrains.youtrack.api.application.runWith
import jetbrains.youtrack.core.persistent.XdOrganization
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdGlobalScope
import jetbrains.youtrack.core.persistent.user.XdOrganizationScope
import jetbrains.youtrack.core.persistent.user.XdRole
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.ring.cache.HubUuidCache
import jetbrains.youtrack.ring.client.hubClientFactory
import jetbrains.youtrack.ring.client.ringApi
import jetbrains.youtrack.ring.maintenance.HubIntegrationJob
import jetbrains.youtrack.ring.maintenance.InvalidateRemoteCachesJob
import jetbrains.youtrack.ring.maintenance.SyncDataWithHubJob
import jetbrains.youtrack.ring.persistence.ringSettings
import jetbrains.youtrack.ring.rest.hubIntegrationJobRunner
import jetbrains.youtrack.spring.runtime.ServiceLocator
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.toList
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotSame
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class HubDataJobsTest {
    // Items made in Hub as YouTrack's own service: the event sync ignores them, so only a job brings them in
    private val own = World.basic(World.SERVICE_ID, World.SECRET)

    /**
     * Sends a POST when a body is given and a GET otherwise. Reading World.running first ensures
     * the test world is up before any call. By default it signs as the own service.
     */
    private fun hub(path: String, body: String? = null, auth: String = own): JsonNode {
        World.running
        return World.hubCall(if (body != null) "POST" else "GET", path, body, auth)
    }

    private fun create(collection: String, body: String, auth: String = own) = hub(collection, body, auth).path("id").asText()

    /**
     * $top=0 asks only for the count, so the total field alone is read. Spaces in the query become
     * %20, so "not project: Global" is sent as "not%20project:%20Global".
     */
    private fun total(collection: String, query: String = "") = hub("$collection?\$top=0&query=" + query.replace(" ", "%20")).path("total").asInt()

    /**
     * Polls every 100 ms and gives up through check once 10 000 ms have passed.
     */
    private fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        // remoteApiSyncService.execute() runs inside the same transaction as the condition, so
        // events that Hub has queued are applied before each check.
        while (!transactional { remoteApiSyncService.execute(); condition() }) {
            check(System.currentTimeMillis() < end)
            Thread.sleep(100)
        }
    }

    // Runs the job as an administrator does, through POST admin/hub/jobs/{id}, and waits for it to end
    private fun runJob(job: HubIntegrationJob) {
        // Waits for the runner to be free first, because it refuses a second job while one is held
        // (see HubJobsRestTest).
        await { hubIntegrationJobRunner.currentJob == null }
        assertEquals(200, World.call("POST", "admin/hub/jobs/${job.uuid}", body = "{}").first)
        // Only the exact status "<name> completed" ends the wait. A failed job never matches, so
        // await's check fails after 10 s.
        await { !job.isRunning && job.status == "${job.name} completed" }
    }

    /**
     * Returns the entity whose hubUuid equals id, or null if none has been synced yet.
     */
    private fun <T : XdEntity> XdEntityType<T>.byHubId(id: String) = filter { it.hubUuid eq id }.firstOrNull()

    @Test
    fun `hub-data-sync brings Hub's groups, teams, users, organizations and roles in, with counts in the log`() {
        val group = create("usergroups", """{"name":"HubDataJobsTest-group"}""")
        val user = create("users", """{"login":"hubdatajobstest-user","name":"HubDataJobsTest user","groups":[{"id":"$group"}]}""")
        val org = create("organizations", """{"key":"HDJT-ORG","name":"HubDataJobsTest-org"}""")
        // more organizations than one page of 200
        repeat(200) { create("organizations", """{"key":"HDJT-ORG-$it","name":"HubDataJobsTest-org-$it"}""") }
        val role = create("roles", """{"key":"hubdatajobstest-role","name":"HubDataJobsTest-role"}""")
        create("projectroles", """{"role":{"id":"$role"},"owner":{"id":"$user"},"project":{"id":"0"}}""")
        create("organizationroles", """{"role":{"id":"$role"},"owner":{"id":"$group"},"organization":{"id":"$org"}}""")
        val team = hub("projects", """{"key":"HDJT","name":"HubDataJobsTest project"}""").path("team").path("id").asText()
        hub("projectteams/$team/users", """{"id":"$user"}""")
        // This group exists only locally. It is created under
        // runWith(ringNotificationsForThreadSuspend), as the other local-only entities in these
        // tests are.
        runWith(ringNotificationsForThreadSuspend) { transactional { XdUserGroup.new("HubDataJobsTest project Team") } }
        // Organization and project role events are applied even for own changes: let those pass first
        await { XdOrganization.byHubId(org) != null && XdUser.byHubId(user) == null }
        // Only log messages from this time on are compared, so lines from earlier runs cannot
        // satisfy the check.
        val start = System.currentTimeMillis()

        runJob(ServiceLocator.getBean<SyncDataWithHubJob>())

        transactional {
            val localUser = XdUser.byHubId(user)!!
            val localGroup = XdUserGroup.byHubId(group)!!
            assertEquals("hubdatajobstest-user", localUser.login)
            assertTrue(localUser.groups.contains(localGroup))
            // The Hub project team resolves to a local user group, so it is looked up through
            // XdUserGroup by the team id.
            assertTrue(XdUserGroup.byHubId(team)!!.users.contains(localUser))
            assertEquals("HubDataJobsTest-org", XdOrganization.byHubId(org)!!.name)
            val localRole = XdRole.byHubId(role)!!
            // The project role granted in Hub project "0" is expected locally with global scope.
            // The organization role at the next line must keep its organization scope.
            assertTrue(localUser.grantedRoles.asSequence().any { it.role == localRole && it.scope == XdGlobalScope.get() })
            assertTrue(localGroup.grantedRoles.asSequence().any { it.role == localRole && (it.scope as XdOrganizationScope).organization.hubUuid == org })
            val log = ringSettings.profile.messages.toList().filter { it.timestamp.millis >= start }.map { it.message }
            // The expected lines are built from Hub's own totals at assertion time. With the 201
            // test organizations plus any others, the line must report the whole count, which
            // shows that paging went past the first 200. Project teams exclude the Global project,
            // and the role line adds project roles and organization roles together.
            val counts = listOf(
                "${total("usergroups")} user groups synchronized with Hub", "${total("projectteams", "not project: Global")} project teams synchronized with Hub",
                "${total("users")} users synced with Hub", "${total("organizations")} organizations synchronized with Hub",
                "${total("roles")} roles synchronized with Hub", "${total("projectroles") + total("organizationroles")} user and group roles synchronized with Hub")
            assertTrue(log.containsAll(counts), log.toString())
        }
    }

    @Test
    fun `hub-data-sync ends with the pages it has when Hub stops answering the later ones`() {
        // Starts the world before the proxy, because the proxy needs World.hub.port.
        World.running
        // Hub behind a proxy that fails every request for a page after the first
        val proxy = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                if (Regex("\\\$skip=[1-9]").containsMatchIn(ex.requestURI.query.orEmpty())) ex.sendResponseHeaders(503, -1) else {
                    // Forwards to the real Hub with the same path and query. It copies the method
                    // and the first value of each header, and the body for anything but GET.
                    val c = URL("http://127.0.0.1:${World.hub.port}${ex.requestURI}").openConnection() as HttpURLConnection
                    c.requestMethod = ex.requestMethod
                    ex.requestHeaders.forEach { (name, values) -> c.setRequestProperty(name, values.first()) }
                    if (ex.requestMethod != "GET") { c.doOutput = true; c.outputStream.use { ex.requestBody.copyTo(it) } }
                    // Responses of 400 and above are read from errorStream. A null stream gives an
                    // empty body.
                    val body = (if (c.responseCode < 400) c.inputStream else c.errorStream)?.readBytes() ?: ByteArray(0)
                    c.contentType?.let { ex.responseHeaders.set("Content-Type", it) }
                    // A length of -1 tells HttpServer there is no body to send.
                    ex.sendResponseHeaders(c.responseCode, if (body.isEmpty()) -1 else body.size.toLong())
                    ex.responseBody.write(body)
                }
                // Closing here ends the exchange in both branches.
                ex.close()
            }
            start()
        }
        val start = System.currentTimeMillis()
        try {
            transactional {
                val saved = ringSettings.internalUrl
                // The URL is swapped only while the clients connect, then restored. The connected
                // clients keep the proxy address while the stored setting stays unchanged.
                ringSettings.internalUrl = "http://127.0.0.1:${proxy.address.port}/hub"
                hubClientFactory.clients.connect()
                ringSettings.internalUrl = saved
            }
            runJob(ServiceLocator.getBean<SyncDataWithHubJob>())
        } finally {
            // Reconnects with the restored URL even when the job or an assertion fails, so later
            // tests reach Hub directly.
            hubClientFactory.clients.connect()
            proxy.stop(0)
        }
        val log = transactional { ringSettings.profile.messages.toList().filter { it.timestamp.millis >= start }.map { it.message } }
        // The job must still report completed, inside runJob, and must log one "Problems during
        // loading" line each for groups, teams and users.
        listOf("user groups", "project teams", "users").forEach { items -> assertTrue(log.any { it.startsWith("Problems during loading $items") }, log.toString()) }
    }

    @Test
    fun `hub-cache-invalidation renews the remote API and its listeners, the Hub id cache and prefix trees`() {
        // A random resource id claimed by a local-only project. The Hub project made below lists
        // the same resource.
        val resource = UUID.randomUUID().toString()
        runWith(ringNotificationsForThreadSuspend) {
            transactional {
                XdProject.new {
                    name = "HubDataJobsTest cache"; shortName = "HDJTC"; hubUuid = resource
                    leader = XdUser.new { login = "hubdatajobstest-cache" }
                    team = XdUserGroup.new("HubDataJobsTest cache team")
                }
            }
        }
        val project = create("projects", """{"key":"HDJTC","name":"HubDataJobsTest cache","resources":[{"id":"$resource"}]}""")
        val cache = ServiceLocator.getBean<HubUuidCache>()
        // Before invalidation, neither the Hub id cache nor the prefix trees know the new project
        // or login.
        assertNull(transactional { cache.getProject(project) })
        assertEquals(emptyList<String>(), prefixTrees.complete("hubdatajobstest-cache"))
        // The current delegate is kept so the test can show that invalidation replaces it.
        val remoteApi = ringApi.delegate

        runJob(ServiceLocator.getBean<InvalidateRemoteCachesJob>())

        assertNotSame(remoteApi, ringApi.delegate)
        assertEquals("HubDataJobsTest cache", transactional { cache.getProject(project)?.name })
        assertEquals(listOf("hubdatajobstest-cache"), prefixTrees.complete("hubdatajobstest-cache"))
        // This change is signed with the Hub service secret rather than the own service, so it
        // must arrive through the event sync. That shows the renewed remote API still has working
        // listeners.
        val group = create("usergroups", """{"name":"HubDataJobsTest-after-invalidation"}""", World.basic("0-0-0-0-0", World.hub.hubServiceSecret))
        await { XdUserGroup.byHubId(group) != null }
    }
}
