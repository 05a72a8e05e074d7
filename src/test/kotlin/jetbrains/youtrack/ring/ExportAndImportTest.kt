/*
 * Checks how local data is exported to Hub: the full incremental export, the on-demand imports of
 * the ringImporter bean, the cases in which an import is refused, and project cloning that copies
 * the Hub team and project roles. Objects made under ringNotificationsForThreadSuspend stay out of
 * Hub until they are imported. The results are read back from Hub through World.hub.find and
 * World.hubCall.
 */
package jetbrains.youtrack.ring

import jetbrains.exodus.env.ReadonlyTransactionException
import jetbrains.youtrack.api.application.runWith
import jetbrains.youtrack.api.ring.RingImporter
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdAssignedRole
import jetbrains.youtrack.core.persistent.user.XdProjectScope
import jetbrains.youtrack.core.persistent.user.XdRole
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.ring.cache.HubUuidCache
import jetbrains.youtrack.ring.client.hubClientFactory
import jetbrains.youtrack.ring.export.IncrementalExporter
import jetbrains.youtrack.ring.persistence.XdExportMessage
import kotlinx.dnq.query.toList
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class ExportAndImportTest {
    /**
     * Every test starts with the application already running.
     */
    init { World.running }

    private val importer get() = World.running.context.getBean("ringImporter") as RingImporter

    @Test
    fun `full export updates the services, then stops at Hub's licence check with a warning`() {
        val warning = "Hub's license is invalid, skipping export actions"
        // Counts the stored export messages that carry the licence warning.
        fun warnings() = transactional { XdExportMessage.all().toList().count { it.message == warning } }
        // Taken before the export, so exactly one new warning is expected.
        val logged = warnings()
        World.hubCall("GET", "services") // marks where the export starts in Hub's (bounded) request log
        World.running.context.getBean(IncrementalExporter::class.java).export()
        // Cuts off the client's user-agent suffix. The marker GET sent at the start of the test
        // keeps its "Java/" agent and so remains recognisable.
        val log = World.hub.requestLog.map { it.substringBeforeLast(" Hub Client") }
        // Keeps only the requests made after the last marker.
        val requests = log.drop(log.indexOfLast { it.startsWith("GET /hub/api/rest/services Java/") } + 1)
        assertTrue("POST /hub/api/rest/services/${World.SERVICE_ID}" in requests)
        val afterLicence = requests.drop(requests.indexOfLast { it == "GET /hub/api/rest/permissions" } + 1)
        // After the last permissions request the export sends no POST or DELETE.
        assertTrue(afterLicence.none { it.startsWith("POST") || it.startsWith("DELETE") })
        assertEquals(logged + 1, warnings())
    }

    @Test
    fun `on-demand import exports a user, group, role and project and fills the project team`() {
        // Created with notifications suspended, so the user only reaches Hub through the import.
        val user = runWith(ringNotificationsForThreadSuspend) { transactional { XdUser.new { login = "import-carol"; email = "carol@example.com" } } }
        val (group, project, role) = runWith(ringNotificationsForThreadSuspend) {
            // The group, the project with its team group and the role are all kept out of Hub in
            // the same way.
            transactional { Triple(XdUserGroup.new("import-group"), XdProject.new { name = "import-project"; shortName = "IMPORTT"; leader = user; team = XdUserGroup.new("import-project team") }, XdRole.new { name = "import-role" }) }
        }
        transactional {
            importer.importUser(user); importer.importRole(role.entity); importer.importProject(project)
            importer.importGroup(group, project); importer.addToTeam(user, project)
            val hubUser = World.hub.find("users", user.hubUuid!!)!!
            // The imported user's email is marked verified and a password change is required.
            assertTrue(hubUser["profile"]["email"]["verified"].asBoolean() && hubUser["details"][0]["passwordChangeRequired"].asBoolean())
            assertEquals("import-role", World.hub.find("roles", role.hubUuid!!)!!["name"].asText())
            assertEquals("IMPORTT", World.hub.find("resources", project.hubUuid!!)!!["key"].asText())
            val team = World.hub.find("projectteams", project.team.hubUuid!!)!!
            // The team's own user ids come first, then its group ids.
            assertEquals(listOf(user.hubUuid, group.hubUuid), listOf(team["ownUsers"], team["groups"]).flatMap { l -> l.map { it["id"].asText() } })
        }
    }

    @Test
    fun `import is refused when already exported, while Hub is read-only and when the integration is off`() {
        // Created with notifications on, so the user is already in Hub and a second import throws
        // IllegalArgumentException.
        val user = transactional { XdUser.new { login = "import-refused"; email = "refused@example.com" } }
        val group = runWith(ringNotificationsForThreadSuspend) { transactional { XdUserGroup.new("import-refused") } }
        transactional { assertThrows<IllegalArgumentException> { importer.importUser(user) } }
        // Hub refuses this login, banned or not: the import fails with the export's failure
        val refused = runWith(ringNotificationsForThreadSuspend) { transactional { XdUser.new { login = "0-0-0-0-0" } } }
        // Hub refuses this login, which shows up as ExportFailedException.
        assertThrows<RingImporter.ExportFailedException> { transactional { importer.importUser(refused) } }
        // Making Hub's backup settings read-only causes the import to fail with
        // ReadonlyTransactionException.
        World.hubCall("POST", "settings", """{"id":"backup-settings","type":"BackupSettingsJSON","databaseReadonly":true}""")
        try {
            transactional { assertThrows<ReadonlyTransactionException> { importer.importGroup(group) } }
        } finally {
            World.hubCall("DELETE", "settings/backup-settings")
        }
        // With the service untrusted and the connection retested, the import throws
        // IllegalStateException.
        World.hubCall("POST", "services/${World.SERVICE_ID}", """{"trusted":false}""")
        try {
            hubClientFactory.testConnection()
            transactional { assertThrows<IllegalStateException> { importer.importGroup(group) } }
        } finally {
            World.hubCall("POST", "services/${World.SERVICE_ID}", """{"trusted":true}""")
            Thread.sleep(200) // lets a running sync record what it saw first
            // Retesting picks up the trusted service again for the later tests.
            hubClientFactory.testConnection()
        }
    }

    @Test
    fun `project clone copies the source's Hub team and project roles to the target`() {
        val (src, dst, user) = transactional {
            val user = XdUser.new { login = "clone-dave"; email = "dave@example.com" }
            // The short name comes from the name, so "clone-src" becomes "CLONESRC".
            fun project(name: String) = XdProject.new { this.name = name; shortName = name.uppercase().replace("-", ""); leader = user; team = XdUserGroup.new("$name team") }
            Triple(project("clone-src"), project("clone-dst"), user)
        }
        val group = transactional { XdUserGroup.new("clone-group") }
        // The user holds the role in the source project only.
        val role = transactional { XdRole.new { name = "clone-role" }.also { XdAssignedRole.new { holder = user; this.role = it; scope = XdProjectScope.getOrCreate(src) } } }
        // The group joins the source team in Hub only.
        transactional { World.hubCall("POST", "projectteams/${src.team.hubUuid}/groups", """{"id":"${group.hubUuid}"}""") }
        transactional { World.running.context.getBean(HubProjectCloneHandler::class.java).clone(src, dst) }
        transactional {
            // The target's Hub team ends up with exactly the source's group.
            assertEquals(listOf(group.hubUuid), World.hub.find("projectteams", dst.team.hubUuid!!)!!["groups"].map { it["id"].asText() })
            val cache = World.running.context.getBean("hubUuidCache") as HubUuidCache
            // Each project role becomes a pair of owner id and role id, read through the Hub
            // project id that the cache gives.
            fun roles(p: XdProject) = World.hubCall("GET", "projects/${cache.getProjectId(p)}")["projectRoles"].map { it["owner"]["id"].asText() to it["role"]["id"].asText() }.toSet()
            // The user's role in the source project now holds in the target.
            assertEquals(setOf(user.hubUuid to role.hubUuid), roles(dst))
        }
    }
}
