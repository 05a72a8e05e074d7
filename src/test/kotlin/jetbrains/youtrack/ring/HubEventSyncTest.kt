/*
 * Checks that changes made in Hub reach the local store through the event sync. Each test writes
 * to Hub with hub(), then uses await, which applies pending events and evaluates its condition in
 * one transaction, until the local entity matches. hubUser creates a Hub user and waits until it
 * appears locally with a fullName equal to its login. The received, processed and ignored event
 * counters are read before and after a change to see how its events were handled.
 */
package jetbrains.youtrack.ring

import com.fasterxml.jackson.databind.JsonNode
import java.util.Base64
import java.util.UUID
import jetbrains.youtrack.api.application.runWith
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.ssl.XdTrustStorage
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.ring.persistence.getAttribute
import jetbrains.youtrack.ring.persistence.getCustomAttribs
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class HubEventSyncTest {
    private val hubAuth = World.basic("0-0-0-0-0", World.hub.hubServiceSecret)

    // A change made in Hub as a person would, through its REST API (as Hub itself, or as the given service)
    private fun hub(path: String, body: String, auth: String = hubAuth): JsonNode {
        World.running
        return World.hubCall("POST", path, body, auth)
    }

    // Runs the module's event sync (as its schedule does) until the condition holds, at most 10 s
    private fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!transactional { remoteApiSyncService.execute(); condition() }) {
            check(System.currentTimeMillis() < end) { "Hub change did not reach the local store" }
            Thread.sleep(100)
        }
    }

    /**
     * Returns null until the creating event has been applied. Like group, it must run inside a
     * transaction, which await and the transactional blocks provide.
     */
    private fun user(hubId: String) = XdUser.filter { it.hubUuid eq hubId }.firstOrNull()
    private fun group(hubId: String) = XdUserGroup.filter { it.hubUuid eq hubId }.firstOrNull()

    private fun hubUser(login: String, extra: String = "") =
        hub("users", """{"login":"$login","name":"$login"$extra}""").path("id").asText().also { id -> await { user(id)?.fullName == login } }

    @Test
    fun `a user changed in Hub changes locally`() {
        val id = hubUser("hubeventsynctest-ann")
        // One update changes the login, name and email together. The wait keys on the login, and
        // the other two are then read.
        hub("users/$id", """{"login":"hubeventsynctest-lee","name":"Ann Lee","profile":{"email":{"email":"lee@t2.test"}}}""")
        await { user(id)?.login == "hubeventsynctest-lee" }
        transactional {
            assertEquals("Ann Lee", user(id)!!.fullName)
            assertEquals("lee@t2.test", user(id)!!.email)
        }
    }

    @Test
    fun `own-service changes are ignored, group membership and bans reach the local user`() {
        val id = hubUser("hubeventsynctest-bob")
        // Counter values taken before the test's own changes, for the lower bounds checked at the
        // end.
        val (received, processed, ignored) = listOf(receivedHubEventsCounter, processedHubEventsCounter, ignoredHubEventsCounter).map { it.get() }
        // Signed as the own service, so this event is expected to be ignored and the fullName to
        // keep the login.
        hub("users/$id", """{"name":"Echo of a local change"}""", World.basic(World.SERVICE_ID, World.SECRET))
        val groupId = hub("usergroups", """{"name":"HubEventSyncTest-group"}""").path("id").asText()
        // Waiting for a later event ensures that the earlier, ignored one has already been read.
        await { group(groupId) != null }
        transactional { assertEquals("hubeventsynctest-bob", user(id)!!.fullName) }
        assertTrue(ignoredHubEventsCounter.get() > ignored)

        hub("usergroups/$groupId/users", """{"id":"$id"}""")
        await { user(id)!!.groups.contains(group(groupId)) }
        hub("users/$id", """{"banned":true,"banBadge":"spam"}""")
        await { user(id)!!.banned }
        transactional { assertEquals("spam", user(id)!!.banBadge) }
        // The checks are lower bounds rather than exact counts.
        assertTrue(receivedHubEventsCounter.get() >= received + 5)
        assertTrue(processedHubEventsCounter.get() >= processed + 4)
    }

    @Test
    fun `custom profile attributes copied from Hub are read through the user`() {
        val prototypes = listOf("hubeventsynctest-dept", "hubeventsynctest-floor").associateWith {
            hub("profileattributeprototypes", """{"name":"$it","type":"string"}""").path("id").asText()
        }
        // Builds a fragment that starts with a comma. For example, "dept" to "Dev" gives
        // ,"profile":{"attributes":[{"prototype":{"id":"<dept id>"},"value":"Dev"}]}.
        fun attributes(vararg values: Pair<String, String>) = values.joinToString(",", ""","profile":{"attributes":[""", "]}") { (name, value) ->
            """{"prototype":{"id":"${prototypes[name]}"},"value":"$value"}"""
        }
        // The attributes come with the creating event, so they can be read as soon as hubUser
        // returns.
        val id = hubUser("hubeventsynctest-cid", attributes("hubeventsynctest-dept" to "QA", "hubeventsynctest-floor" to "3"))
        transactional {
            assertEquals("QA", user(id)!!.getAttribute("hubeventsynctest-dept"))
            assertEquals(mapOf("hubeventsynctest-dept" to "QA", "hubeventsynctest-floor" to "3"),
                user(id)!!.getCustomAttribs().associate { it.name to it.value })
        }
        // drop(1) removes the leading comma, and the braces then make a full body. Only dept is
        // sent, so floor is expected to vanish locally.
        hub("users/$id", "{" + attributes("hubeventsynctest-dept" to "Dev").drop(1) + "}")
        await { user(id)!!.getAttribute("hubeventsynctest-dept") == "Dev" }
        transactional { assertNull(user(id)!!.getAttribute("hubeventsynctest-floor")) }

        // Renaming the prototype alone is expected to move the local value under the new name.
        hub("profileattributeprototypes/${prototypes["hubeventsynctest-dept"]}", """{"name":"hubeventsynctest-division"}""")
        await { user(id)!!.getAttribute("hubeventsynctest-division") == "Dev" }
        // the user's next sync reads the prototype's current name
        hub("users/$id", """{"name":"Cid"}""")
        await { user(id)!!.fullName == "Cid" }
        transactional { assertEquals("Dev", user(id)!!.getAttribute("hubeventsynctest-division")) }
    }

    @Test
    fun `a certificate gone from Hub before its event is applied leaves the local-only certificates alone`() {
        val der = ResolutionTest.certificate().encoded
        // A certificate with the same DER bytes is stored locally under its own name before Hub
        // gets its copy.
        val local = transactional { XdTrustStorage.get().addTrustedCert(der.inputStream(), "hubeventsynctest-local", null)!! }
        // the event sync paused: the certificate is added and removed in Hub before the server applies either event
        val processed = World.withEventSyncPaused {
            val id = hub("certificates", """{"name":"hubeventsynctest-cert","data":"${Base64.getEncoder().encodeToString(der)}"}""").path("id").asText()
            World.hubCall("DELETE", "certificates/$id")
            processedHubEventsCounter.get()
        }
        // Waits for two events past the snapshot, the add and the delete. The local copy must
        // survive.
        await { processedHubEventsCounter.get() >= processed + 2 }
        transactional { assertFalse(local.isRemoved) }
    }

    @Test
    fun `a project team's aliases merge only the groups they name into the team`() {
        val member = hubUser("hubeventsynctest-dan")
        val merged = runWith(ringNotificationsForThreadSuspend) {
            // A local-only group with a random hubUuid, which the team's MERGE alias below names.
            transactional { XdUserGroup.new("HubEventSyncTest merged team").apply { hubUuid = UUID.randomUUID().toString() } }
        }
        val team = transactional {
            XdProject.new { name = "HubEventSyncTest team"; shortName = "HESTT"; leader = user(member)!!; team = XdUserGroup.new("HubEventSyncTest team") }.team
        }
        val (teamId, mergedId) = transactional { team.hubUuid!! to merged.hubUuid!! }
        hub("projectteams/$teamId/users", """{"id":"$member"}""")
        await { team.users.contains(user(member)!!) }
        // MERGE names the local group. DELETE names a random id that no entity holds.
        hub("projectteams/$teamId", """{"aliases":[{"id":"$mergedId","action":"MERGE"},{"id":"${UUID.randomUUID()}","action":"DELETE"}]}""")
        // The wait ends when either group goes. The assertion then requires that the team survives
        // with the same hubUuid, which leaves the merged group as the one removed.
        await { merged.isRemoved || team.isRemoved }
        transactional { assertEquals(false to teamId, team.isRemoved to team.hubUuid) }
    }
}
