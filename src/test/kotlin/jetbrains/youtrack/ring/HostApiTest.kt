/*
 * Checks the APIs the host uses: the Hub settings endpoint and its permission check, ringDataStore
 * and RingUrls lookups, organization and service discovery, the HubIntegration JMX bean, and
 * nested activities in the audit log. The tests create data locally or in Hub, call syncNow and
 * remoteApiSyncService.execute where Hub changes must reach the module, and then compare both
 * sides.
 */
package jetbrains.youtrack.ring

import com.fasterxml.jackson.databind.ObjectMapper
import java.lang.management.ManagementFactory
import java.time.Duration
import javax.management.MBeanException
import javax.management.ObjectName
import jetbrains.youtrack.ring.ConnectionAndServicesTest.Companion.stderrOf
import jetbrains.youtrack.api.ring.RingOrganizationApi
import jetbrains.youtrack.api.ring.RingServiceDiscovery
import jetbrains.youtrack.api.ring.RingUrls
import jetbrains.youtrack.api.ring.ringDataStore
import jetbrains.youtrack.core.persistent.XdPersistentFile
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.api.application.runWith
import jetbrains.youtrack.persistent.icon
import jetbrains.youtrack.ring.client.ringApi
import jetbrains.youtrack.ring.maintenance.HubMappingValidationJob
import jetbrains.youtrack.ring.persistence.ringSettings
import jetbrains.youtrack.ring.rest.hubIntegrationJobRunner
import jetbrains.youtrack.spring.runtime.ServiceLocator
import kotlinx.dnq.query.first
import kotlinx.dnq.query.filter
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class HostApiTest {
    @Test
    fun `Hub settings over REST give URLs, service id, external-Hub flag and status texts`() {
        // Without credentials World.call signs in as root, who may read the settings.
        val (status, body) = World.call("GET", "admin/hub/settings")
        assertEquals(200, status, body)
        val s = ObjectMapper().readTree(body)
        // The flag is compared as its text form, "true".
        assertEquals(listOf(World.hub.url, World.hub.url, World.SERVICE_ID, "true", "Active and working", "Active, syncing everything"),
            listOf("url", "internalUrl", "serviceId", "hasExternalHub", "integrationStatus", "eventSyncStatus").map { s[it].asText() })
    }

    @Test
    fun `Hub settings are refused to a user without the admin permission`() {
        World.running
        // A plain user with a password but without the admin permission.
        transactional { XdUser.new { login = "HostApiTest-plain"; changePassword("HostApiTest-pw") } }
        assertEquals(403, World.call("GET", "admin/hub/settings", World.basic("HostApiTest-plain", "HostApiTest-pw")).first)
    }

    @Test
    fun `data store and URLs give Hub ids, the project's Hub id and icon URL and the avatar URLs`() {
        World.running
        transactional {
            val leader = XdUser.new { login = "HostApiTest-leader" }
            XdProject.new {
                name = "HostApiTest"; shortName = "HOSTAPI"; this.leader = leader; team = XdUserGroup.new("HostApiTest Team")
                // A small SVG file is stored as the project icon.
                icon = XdPersistentFile.new { name = "i.svg"; mimeType = "image/svg+xml"; content = "<svg/>".byteInputStream() }
            }
        }
        transactional {
            val project = XdProject.findByKey("HOSTAPI")!!
            val hubProjectId = ringDataStore.getProjectRingId(project)!!
            // The data store's Hub id points to the Hub project with the same key.
            assertEquals("HOSTAPI", World.hub.find("projects", hubProjectId)!!["key"].asText())
            // The reverse lookup returns the same local project.
            assertEquals(project, ringDataStore.getProject(hubProjectId))
            World.hubCall("POST", "projects/$hubProjectId", """{"iconUrl":"${World.hub.url}/api/rest/avatar/HostApiTest"}""")
            // The icon URL the data store returns is the one just set in Hub.
            assertEquals("${World.hub.url}/api/rest/avatar/HostApiTest", ringDataStore.getProjectIconUrl(project))
            val userId = ringDataStore.getUserRingId(project.leader)!!
            assertEquals("HostApiTest-leader", World.hub.find("users", userId)!!["login"].asText())
            val urls = ServiceLocator.getBean<RingUrls>()
            assertEquals(World.hub.url, urls.hubUrl)
            // User avatars get the s=48 size.
            assertEquals("${World.hub.url}/api/rest/avatar/$userId?s=48", urls.getHubUserAvatarUrl(project.leader))
            // The space in "a b" is encoded as "+".
            assertEquals("${World.hub.url}/api/rest/avatar/default?s=48&username=a+b", urls.getDefaultAvatarUrl("a b"))
        }
    }

    @Test
    fun `a user's Hub organizations and the services by type, the Konnector with its local secret`() {
        World.running
        transactional { XdUser.new { login = "HostApiTest-member" } }
        // Created with notifications on, so the user already has a Hub id.
        val userId = transactional { XdUser.filter { it.login eq "HostApiTest-member" }.first().hubUuid!! }
        World.hubCall("POST", "organizations", """{"name":"HostApiTest","key":"HOSTAPITEST","users":[{"id":"$userId"}]}""")
        // Hub stores the secret "hub-side"; discovery below must return the local key instead.
        val konnector = World.hubCall("POST", "services", """{"name":"HostApiTest","applicationName":"Konnector","key":"HostApiTest-key","secret":"hub-side"}""")
        // Syncing lets the module see the new organization and service.
        transactional { ringApi.syncNow(); remoteApiSyncService.execute() }
        transactional {
            val user = XdUser.filter { it.login eq "HostApiTest-member" }.first()
            assertEquals(listOf("HostApiTest"), ServiceLocator.getBean<RingOrganizationApi>().getOrganizations(user).map { it.name })
            val discovery = ServiceLocator.getBean<RingServiceDiscovery>()
            // This is the only service of type YouTrack.
            assertEquals(listOf(World.SERVICE_ID), discovery.allByType("YouTrack").map { it.id })
            val key = ringSettings.konnectorKey
            try {
                // Discovery of the Konnector depends on the configured key, so it is set here and
                // restored in finally.
                ringSettings.konnectorKey = "HostApiTest-key"
                val found = discovery.firstByType("Konnector")!!
                assertEquals(konnector["id"].asText() to "HostApiTest-key", found.id to found.secret)
            } finally {
                ringSettings.konnectorKey = key
            }
        }
    }

    @Test
    fun `HubIntegration MBean shows status texts and event counters that follow Hub changes`() {
        World.running
        val mbs = ManagementFactory.getPlatformMBeanServer()
        // single fails unless exactly one MBean matches the name in any domain.
        val mbean = mbs.queryNames(ObjectName("*:name=HubIntegration,*"), null).single()
        // Counters are read as Int attributes.
        fun count(a: String) = mbs.getAttribute(mbean, a) as Int
        assertEquals("Active and working", mbs.getAttribute(mbean, "HubIntegrationStatus"))
        assertEquals("Active, syncing everything", mbs.getAttribute(mbean, "EventSyncStatusStatus"))
        // Counter values before a Hub change.
        val (received, processed) = count("HubEventsReceived") to count("HubEventsProcessed")
        World.hubCall("POST", "usergroups", """{"name":"HostApiTest-jmx"}""")
        // The new Hub group only counts once the sync has processed its events.
        transactional { ringApi.syncNow(); remoteApiSyncService.execute() }
        assertTrue(count("HubEventsReceived") > received)
        assertTrue(count("HubEventsProcessed") > processed)
    }

    @Test
    fun `HubIntegration MBean operations set Hub ids, mark a team, refuse an unknown group and start a job`() {
        World.running
        val mbs = ManagementFactory.getPlatformMBeanServer()
        val mbean = mbs.queryNames(ObjectName("*:name=HubIntegration,*"), null).single()
        // Every operation takes String arguments, so the signature is built to match the argument
        // count.
        fun op(op: String, vararg args: String) = mbs.invoke(mbean, op, args, Array(args.size) { "java.lang.String" })
        // a user kept out of Hub (replication off) and one made in Hub: the MBean links them
        runWith(ringNotificationsForThreadSuspend) { transactional { XdUser.new { login = "HostApiTest-jmx" } } }
        // The matching Hub user is created directly in Hub.
        val userId = World.hubCall("POST", "users", """{"login":"HostApiTest-jmx-hub"}""")["id"].asText()
        // the event sync paused: its Hub events about the new project rebuild the Hub id cache meanwhile
        World.withEventSyncPaused {
            transactional {
                XdProject.new { name = "HostApiTest JMX"; shortName = "HOSTJMX"; leader = XdUser.findRoot()!!; team = XdUserGroup.new("HostApiTest JMX Team") }
                XdUserGroup.new("HostApiTest-jmx-team")
            }
            // Binds the local user to the Hub user's id.
            op("setUserHubUuid", "HostApiTest-jmx", userId)
            // The new group becomes the team of project HOSTJMX.
            op("markUserGroupAsTeamFor", "HostApiTest-jmx-team", "HOSTJMX")
        }
        transactional {
            assertEquals(userId, XdUser.filter { it.login eq "HostApiTest-jmx" }.first().hubUuid)
            val hubTeamId = World.hub.find("projects", ringDataStore.getProjectRingId(XdProject.findByKey("HOSTJMX")!!)!!)!!["team"]["id"].asText()
            // The project's local team is now the marked group, carrying Hub's team id.
            assertEquals("HostApiTest-jmx-team" to hubTeamId, XdProject.findByKey("HOSTJMX")!!.team.let { it.name to it.hubUuid })
        }
        val e = assertThrows<MBeanException> { op("setUserGroupUuid", "HostApiTest-none", "x") }
        // The operation's failure arrives wrapped, with its message in the cause.
        assertEquals("User group HostApiTest-none cannot be found", e.cause!!.message)
        val job = ServiceLocator.getBean<HubMappingValidationJob>()
        // Waits for running jobs first, so the reset below does not overlap one.
        hubIntegrationJobRunner.waitForJobs(Duration.ofSeconds(10))
        job.resetJob()
        op("startDiagnosticsJob")
        hubIntegrationJobRunner.waitForJobs(Duration.ofSeconds(10))
        // The diagnostics operation ran the mapping validation job to its end.
        assertEquals("hub-mapping-validation completed", job.status)
    }

    @Test
    fun `audit lines carry the nested activities of the MDC`() {
        val err = stderrOf {
            ringAuditLog.withActivity("HostApiTest outer") {
                ringAuditLog.withActivity("HostApiTest inner") { ringAuditLog.log("HostApiTest line") }
            }
        }
        // The inner activity comes before the outer one, separated by " | ".
        assertTrue("INFO jetbrains.youtrack.ring.audit - HostApiTest line HostApiTest inner | HostApiTest outer" in err, err)
    }
}
