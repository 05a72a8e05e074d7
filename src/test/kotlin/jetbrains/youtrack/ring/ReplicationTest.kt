/*
 * Checks that changes committed locally are replicated to Hub. Each test writes through
 * `transactional` and then reads Hub's state back with `World.hub.find` or `World.hubCall`. The
 * assertions follow each transaction at once, so they expect Hub to hold the change by the time
 * that transaction has returned. Every test shares the one running module and Hub from `World`, so
 * global changes are undone in `finally` blocks.
 */
package jetbrains.youtrack.ring

import com.fasterxml.jackson.databind.JsonNode
import jetbrains.charisma.persistent.xdNotificationsConfig
import jetbrains.exodus.env.ReadonlyTransactionException
import jetbrains.youtrack.api.application.runWith
import jetbrains.youtrack.config.ringConfig
import jetbrains.youtrack.core.persistent.user.XdAssignedRole
import jetbrains.youtrack.core.persistent.user.XdGlobalScope
import jetbrains.youtrack.core.persistent.user.XdRole
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.persistent.backup.XdDatabaseBackupConfig
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout
import org.junit.jupiter.api.assertThrows

class ReplicationTest {
    /**
     * Reading the lazy `World.running` sets the Hub system properties and launches the module
     * before any test body runs.
     */
    init { World.running }

    @Test
    fun `a committed local user reaches Hub with its login details, and a ban keeps its email`() {
        // The user is created with login, email and password in one transaction; its Hub id is
        // read afterwards, in a separate transaction.
        val user = transactional { XdUser.new { login = "replication-alice"; fullName = "Alice"; email = "alice@example.com"; changePassword("secret-1") } }
        // `!!` on the id fails the test if creation left no Hub id; `!!` on `find` fails it if Hub
        // has no such user.
        val hubUser = World.hub.find("users", transactional { user.hubUuid }!!)!!
        assertEquals("Alice", hubUser["name"].asText())
        // The password is checked by rehashing it with Hub's stored salt, since Hub keeps only the
        // hash.
        assertTrue(hubPasswordIs(hubUser, "secret-1"))
        transactional { user.banned = true }
        // The user is looked up again by the id from Hub's first answer, so the ban is checked on
        // the same Hub record.
        val banned = World.hub.find("users", hubUser["id"].asText())!!
        // Both values are compared as one pair, so a failure shows the ban flag and the email
        // together.
        assertEquals(true to "alice@example.com", banned["banned"].asBoolean() to banned["profile"]["email"]["email"].asText())
    }

    @Test
    fun `nothing is replicated while the thread suspends it, and nothing is committed while Hub is read-only`() {
        // The group is committed with `ringNotificationsForThreadSuspend` in effect for this
        // thread.
        runWith(ringNotificationsForThreadSuspend) { transactional { XdUserGroup.new("replication-suspended") } }
        // `%20` is a URL-encoded space, so the query is `name: replication-suspended`; a total of
        // 0 means Hub has no such group.
        assertEquals(0, World.hubCall("GET", "usergroups?query=name:%20replication-suspended")["total"].asInt())
        // Hub's backup settings are switched to a read-only database.
        World.hubCall("POST", "settings", """{"id":"backup-settings","type":"BackupSettingsJSON","databaseReadonly":true}""")
        try {
            // The module is expected to report read-only right after Hub's settings change.
            assertTrue(ringConfig.isReadOnly)
            assertThrows<ReadonlyTransactionException> { transactional { XdUserGroup.new("replication-read-only") } }
        } finally {
            // The settings are removed even if an assertion failed, so later tests on the shared
            // Hub can commit again.
            World.hubCall("DELETE", "settings/backup-settings")
        }
        // The refused transaction must leave no group behind in the local store.
        transactional { assertNull(XdUserGroup.find("replication-read-only")) }
    }

    @Test
    fun `group membership removal, password change after an email change, role assignment and group deletion reach Hub`() {
        val group = transactional { XdUserGroup.new("replication-group") }
        val user = transactional { XdUser.new { login = "replication-bob"; email = "bob@example.com"; changePassword("old-pw") } }
        transactional { group.users.add(user) }
        // Hub ids are read only after the creating transactions have committed.
        val (userId, groupId) = transactional { user.hubUuid!! to group.hubUuid!! }
        // `single()` fails the test if Hub lists no member or more than one.
        assertEquals(userId, World.hub.find("usergroups", groupId)!!["users"].single()["id"].asText())
        // The count is recomputed on each call, so it reflects Hub's role list before and after
        // the deletion.
        fun hubRoles() = World.hubCall("GET", "projectroles")["items"].count { it["owner"]["id"].asText() == userId }
        val assigned = transactional { XdAssignedRole.new { holder = user; role = XdRole.new { name = "replication-role" }; scope = XdGlobalScope.get() } }
        assertEquals(1, hubRoles())
        transactional { assigned.delete() }
        assertEquals(0, hubRoles())
        // The email change is committed on its own, so the password change that follows comes
        // after an email change.
        transactional { user.email = "robert@example.com" }
        // The password change and the group removal go to Hub from one transaction.
        transactional { user.changePassword("new-pw"); group.users.remove(user) }
        assertTrue(hubPasswordIs(World.hub.find("users", userId)!!, "new-pw"))
        assertEquals(0, World.hub.find("usergroups", groupId)!!["users"].size())
        transactional { group.delete() }
        // After deletion Hub answers with no group, so `find` gives null.
        assertNull(World.hub.find("usergroups", groupId))
    }

    @Test
    @Timeout(30)
    fun `with the bundle distribution, base URL and backup location changes reach the bundle's configurator`() {
        // The base URL is kept so that the `finally` block can put it back.
        val baseUrl = World.running.baseUrl
        try {
            transactional { xdNotificationsConfig.baseUrl = baseUrl + "bundle/" }
            transactional { XdDatabaseBackupConfig.get().backupLocation = "/var/backups/youtrack" }
            // Both bundle settings are read and compared in order: the base URL, then the backups
            // directory.
            assertEquals(listOf(baseUrl + "bundle/", "/var/backups/youtrack"), listOf("bundle.base-url", "bundle.backups-dir").map(World.hub.bundleSettings::get))
            // each answer is read, so that its pooled connection is free for the next change
            transactional { XdDatabaseBackupConfig.get().backupLocation = "/var/backups/youtrack-2" }
            // The second backup location must replace the first in the bundle settings.
            assertEquals("/var/backups/youtrack-2", World.hub.bundleSettings["bundle.backups-dir"])
        } finally {
            // Restoring the base URL keeps later tests on the shared module unaffected.
            transactional { xdNotificationsConfig.baseUrl = baseUrl }
        }
    }

    /**
     * The first details entry of type `LoginuserdetailsJSON` is used; `first` throws if Hub's user
     * has none.
     */
    private fun hubPasswordIs(hubUser: JsonNode, password: String): Boolean =
        hubUser["details"].first { it["type"].asText() == "LoginuserdetailsJSON" }["password"]
            .let { it["hashedValue"].asText() == XdUser.hashPassword(it["salt"].asText(), password) }
}
