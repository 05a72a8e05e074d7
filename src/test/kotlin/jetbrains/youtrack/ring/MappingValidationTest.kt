/*
 * Checks that the diagnostics job reports broken Hub mappings and that their quick fixes repair
 * them. Local entities get Hub ids that Hub does not know. runDiagnostics starts "Run diagnostics"
 * over REST and polls until it ends, returning the status. applyFix then posts quickFixApplied to
 * the message's id and returns the updated message. Results are checked both in the local store
 * and in World.hub.
 */
package jetbrains.youtrack.ring

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import java.net.HttpURLConnection
import java.net.URL
import jetbrains.youtrack.api.application.runWith
import jetbrains.youtrack.core.persistent.user.XdAssignedRole
import jetbrains.youtrack.core.persistent.user.XdGlobalScope
import jetbrains.youtrack.core.persistent.user.XdRole
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserType
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.ring.persistence.XdExportMessage
import jetbrains.youtrack.ring.persistence.quickfix.XdUserRoleMappingQuickFix
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.toList
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class MappingValidationTest {
    private val json = ObjectMapper()

    private fun get(path: String): JsonNode = World.call("GET", path).let { assertEquals(200, it.first); json.readTree(it.second) }

    private fun runDiagnostics(): String {
        fun job() = get("admin/hub/jobs").first { it["name"].asText() == "Run diagnostics" }
        assertEquals(200, World.call("POST", "admin/hub/jobs/${job()["id"].asText()}", body = "{}").first)
        // Polls up to 200 times, 50 ms apart, until running is false and the status ends in
        // completed or failed. The return exits runDiagnostics.
        repeat(200) { job().takeIf { !it["running"].asBoolean() && it["status"].asText().matches(Regex("(?i).*(completed|failed)")) }?.let { return it["status"].asText() }; Thread.sleep(50) }
        error("diagnostics did not end")
    }

    private fun applyFix(id: String): JsonNode =
        World.call("POST", "admin/hub/exportLog/$id", body = """{"quickFixApplied":true}""").let { assertEquals(200, it.first, it.second); json.readTree(it.second) }

    /**
     * Scans all users, so it must run inside a transaction.
     */
    private fun user(login: String) = XdUser.all().asSequence().first { it.login == login }

    @Test
    fun `a broken user link is reported with a quick fix that exports the user`() {
        World.running
        runWith(ringNotificationsForThreadSuspend) {
            transactional { XdUser.new { login = "mvt-user"; type = XdUserType.STANDARD_USER; hubUuid = "mvt-missing-in-hub" } }
        }
        // a second run replaces the quick fixes of the first
        assertEquals("hub-mapping-validation completed", runDiagnostics())
        assertEquals("hub-mapping-validation completed", runDiagnostics())
        // Because the second run replaced the first run's fixes, the message found here carries a
        // live quick fix.
        val message = get("admin/hub/exportLog").first { it["message"].asText() == "User mvt-user has invalid Hub mapping" }
        assertTrue(message["error"].asBoolean() && message["hasQuickFix"].asBoolean())
        val fixed = applyFix(message["id"].asText())
        // After the fix, the message gains a suffix and is no longer marked as an error.
        assertEquals("User mvt-user has invalid Hub mapping (quickfix applied)" to false, fixed["message"].asText() to fixed["error"].asBoolean())
        // The fix exports the user: the local hubUuid must now lead to a Hub user with the same
        // login.
        assertEquals("mvt-user", transactional { World.hub.find("users", user("mvt-user").hubUuid!!) }?.get("login")?.asText())
    }

    @Test
    fun `quick fixes delete a stale assigned role and an unknown Hub resource`() {
        World.running
        // Creates a Hub resource MVT-RES owned by the service. No local entity refers to it.
        val resource = (URL("${World.hub.url}/api/rest/resources").openConnection() as HttpURLConnection).run {
            requestMethod = "POST"; doOutput = true
            setRequestProperty("Authorization", World.basic("0-0-0-0-0", World.hub.hubServiceSecret))
            outputStream.use { it.write("""{"key":"MVT-RES","service":{"id":"${World.SERVICE_ID}"}}""".toByteArray()) }
            json.readTree(inputStream)["id"].asText()
        }
        // The role and its assignment are made in a plain transaction. Only the hubUuid is set
        // afterwards, under runWith.
        val assigned = transactional {
            val role = XdRole.new { name = "mvt-role" }
            XdAssignedRole.new { this.role = role; scope = XdGlobalScope.get() }.also { a ->
                XdUser.new { login = "mvt-role-holder"; type = XdUserType.STANDARD_USER }.grantedRoles.add(a)
            }
        }
        runWith(ringNotificationsForThreadSuspend) { transactional { assigned.hubUuid = "mvt-stale-role" } }
        assertEquals("hub-mapping-validation completed", runDiagnostics())
        val roleMessage = transactional {
            // Finds the message by its quick fix's userRole rather than by text, and takes its id
            // from the entity.
            XdExportMessage.all().asSequence().first { (it.quickfix as? XdUserRoleMappingQuickFix)?.userRole == assigned }.entity.toIdString()
        }
        applyFix(roleMessage)
        transactional { assertEquals(0, user("mvt-role-holder").grantedRoles.toList().size) }
        val resourceMessage = get("admin/hub/exportLog").first { it["message"].asText().startsWith("Resource MVT-RES belongs to 'YouTrack'") }
        applyFix(resourceMessage["id"].asText())
        // Applying the resource fix removes the resource from Hub.
        assertNull(World.hub.find("resources", resource))
    }
}
