/*
 * Checks two things the embedded Hub does: during a host backup Hub is made read-only while its
 * database folder is copied, and Hub's service gets its home URL from YouTrack's base URL.
 */
package jetbrains.youtrack.ring

import java.io.File
import java.nio.file.Files
import jetbrains.charisma.maintenance.database.DatabaseBackup
import jetbrains.charisma.persistent.xdNotificationsConfig
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.ring.sync.service.HubService
import jetbrains.youtrack.spring.runtime.ServiceLocator
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

// Runs in its own test JVM (see pom.xml) started with an embedded Hub and its database location configured
class EmbeddedHubTest {
    @Test
    fun `the host's backup puts Hub read-only around the embedded Hub folder copy`() {
        World.running
        // The folder named by the system property is created if it is missing, and gets a marker
        // file to copy.
        val hubDb = File(System.getProperty("jetbrains.youtrack.backup.hubDatabaseLocation")).apply { mkdirs() }
        File(hubDb, "data.xd").writeText("hub data")
        val target = Files.createTempDirectory("embedded-hub-backup").toFile()
        // $top=0 reads only the last event id, so later checks see just the events the backup
        // causes.
        val seen = World.hubCall("GET", "events?after=0&\$top=0")["last"].asLong()
        DatabaseBackup.backup(target)
        assertEquals("hub data", File(target, "hub/data.xd").readText())
        // Collects every change of databaseReadonly since that point.
        val readOnly = World.hubCall("GET", "events?after=$seen")["items"].flatMap { it["changes"] }.filter { it["fieldName"].asText() == "databaseReadonly" }
        // Read-only is switched on and then off again, in that order.
        assertEquals(listOf("true", "false"), readOnly.map { it["newValue"].asText() })
    }

    @Test
    fun `the embedded Hub's service is homed under YouTrack's base URL`() {
        World.running
        transactional { ServiceLocator.getBean<HubService>().update() }
        val home = transactional { xdNotificationsConfig.baseUrl!!.trimEnd('/') } + "/hub"
        assertEquals(home, World.hub.find("services", "0-0-0-0-0")!!["homeUrl"].asText())
    }
}
