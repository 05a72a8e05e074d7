/*
 * Checks how users sign in through Hub and how the root account is restored, working against the
 * running application through World. Hub users are created over Hub's REST API with salted SHA-256
 * passwords. They then sign in either with a bearer token on the token endpoint or through
 * HubAuthenticationManager.authorize, and the local user is found again by its hubUuid. The
 * root-restore tests damage root locally while notifications are suspended, so Hub keeps its copy,
 * then run HubRootRestorer and compare both sides. Each of them ends with renameRootBack, because
 * later World.call requests sign in as root.
 */
package jetbrains.youtrack.ring

import com.fasterxml.jackson.databind.ObjectMapper
import java.net.URL
import jetbrains.charisma.persistent.hubUuidResolver
import jetbrains.charisma.service.userService
import jetbrains.youtrack.api.application.runWith
import jetbrains.youtrack.authentication.LoginContext
import jetbrains.youtrack.core.persistent.user.XdGlobalScope
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.DefaultRole
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.core.user.PasswordGenerator
import jetbrains.youtrack.ring.client.HubClientFactory
import jetbrains.youtrack.ring.impl.HubAuthenticationManager
import jetbrains.youtrack.ring.impl.HubRootRestorer
import jetbrains.youtrack.ring.persistence.ringSettings
import kotlinx.dnq.query.asSequence
import org.apache.commons.codec.digest.DigestUtils
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class AuthenticationTest {
    /**
     * One mapper serves two jobs: it writes JSON request bodies and reads JSON answers.
     */
    private val mapper = ObjectMapper()

    // A Hub user with login details (hashedValue = sha256Hex(salt + password)), made through the Hub stand-in's REST API
    private fun hubUser(login: String, password: String = "pw-$login", banned: Boolean = false): String {
        // The salt comes from the login, so every user has a different one. Hub checks
        // sha256Hex(salt + password); for login x the default input is "salt-x" followed by
        // "pw-x".
        val salt = "salt-$login"
        val details = mapOf("type" to "LoginuserdetailsJSON", "login" to login,
            "password" to mapOf("type" to "ShapasswordJSON", "hashedValue" to DigestUtils.sha256Hex(salt + password), "salt" to salt))
        // details holds a single login entry, which later checks read back as details[0].
        val user = mapOf("login" to login, "name" to "Name $login", "banned" to banned, "details" to listOf(details))
        return World.hubCall("POST", "users", mapper.writeValueAsString(user)).path("id").asText()
    }

    /**
     * Scans every local user in memory and returns null until one is bound to the Hub id. Callers
     * only use !! after a resolve or a sign-in has created the user.
     */
    private fun localUser(hubId: String): XdUser? = XdUser.all().asSequence().firstOrNull { it.hubUuid == hubId }

    /**
     * The false flag asks for a short-lived token; the password test passes true to get a
     * permanent one.
     */
    private fun bearer(hubId: String) = "Bearer " + World.hub.issueToken(hubId, false)

    /**
     * Reduces an HTTP answer to its status and the JSON "message" field, so one assertEquals
     * covers both.
     */
    private fun message(answer: Pair<Int, String>) = answer.first to mapper.readTree(answer.second).path("message").asText()

    /**
     * A getter, so the bean is looked up in the running context on every use rather than held in a
     * field.
     */
    private val authManager get() = World.running.context.getBean(HubAuthenticationManager::class.java)

    private val restorer get() = World.running.context.getBean(HubRootRestorer::class.java)

    @Test
    fun `a valid Hub token on POST token syncs its user from Hub in the background`() {
        // the event sync paused, so that only the token sign-in can put right a local drift Hub does not hear of
        World.withEventSyncPaused {
            val id = hubUser("authtest-token")
            // Resolving the Hub id creates the local user before its name is changed.
            transactional { hubUuidResolver.resolveUser(id) }
            // The rename runs with notifications suspended, so Hub never hears of it and the two
            // names differ.
            runWith(ringNotificationsForThreadSuspend) { transactional { localUser(id)!!.fullName = "Drifted" } }
            val (status, body) = World.call("POST", "token", bearer(id))
            assertEquals(200 to true, status to mapper.readTree(body).path("authenticated").asBoolean(), body)
            // The sync runs in the background, so the loop polls every 50 ms for up to 10 s. If
            // the deadline passes first, the assertion below fails with the drifted name.
            val deadline = System.currentTimeMillis() + 10_000
            while (transactional { localUser(id)!!.fullName } == "Drifted" && System.currentTimeMillis() < deadline) Thread.sleep(50)
            assertEquals("Name authtest-token", transactional { localUser(id)!!.fullName })
        }
    }

    @Test
    fun `POST token answers 403 without a valid token and for a banned user, and names the guest`() {
        // A request with no Authorization header.
        assertEquals(403, World.call("POST", "token", null).first)
        assertEquals(403, World.call("POST", "token", "Bearer no-such-token").first)
        // Hub knows the banned user, but the answer is still 403, with the message naming the ban.
        assertEquals(403 to "User is banned", message(World.call("POST", "token", bearer(hubUser("authtest-banned", banned = true)))))
        // Looks up the guest's Hub id with Hub's login:guest query, taking the first item, and
        // signs in with a token for it.
        val guest = bearer(mapper.readTree(URL(World.hub.url + "/api/rest/users?query=login:guest")).path("items")[0].path("id").asText())
        assertEquals(200 to "Authenticated as guest user", message(World.call("POST", "token", guest)))
    }

    @Test
    fun `login through Hub imports the user for a right password`() {
        val id = hubUser("authtest-login", "secret-1")
        // authorize returns null on failure. Its result is turned into a plain pair inside the
        // transaction, so no entity is used outside it.
        val user = transactional { authManager.authorize(LoginContext("authtest-login", "secret-1"))?.let { it.login to it.hubUuid } }
        assertEquals("authtest-login" to id, user)
    }

    @Test
    fun `login through Hub takes a permanent token as password and refuses a wrong password`() {
        val id = hubUser("authtest-perm")
        // With a permanent token as the password, the login given is ignored; the result is the
        // token owner.
        assertEquals(id, transactional { authManager.authorize(LoginContext("anything", World.hub.issueToken(id, true)))?.hubUuid })
        // A wrong password yields null rather than an exception.
        assertNull(transactional { authManager.authorize(LoginContext("authtest-perm", "wrong")) })
    }

    @Test
    fun `login through Hub is refused while the integration is off`() {
        // Keeps the URL so the finally block can put it back.
        val url = transactional { ringSettings.url }
        val factory = World.running.context.getBean(HubClientFactory::class.java)
        try {
            // An empty URL switches the integration off. testConnection then makes the factory
            // notice the change before authorize runs.
            transactional { ringSettings.url = "" }
            factory.testConnection()
            val e = assertThrows<IllegalStateException> { transactional { authManager.authorize(LoginContext("root", World.ROOT_PASSWORD)) } }
            assertEquals("Ring integration is not active", e.message)
        } finally {
            transactional { ringSettings.url = url }
            factory.testConnection()
        }
        // Once the URL is restored and retested, the connection has to work again, otherwise later
        // tests would see the integration off.
        assertTrue(factory.lastConnectionTestResult.isSuccessful)
    }

    @Test
    fun `root restore brings root and the System Admin role back, locally and in Hub`() {
        try {
            // a broken root, kept from Hub by the replication toggle
            runWith(ringNotificationsForThreadSuspend) {
                // Bans root and gives it the password "broken" while Hub is kept unaware, so the
                // restore must repair both sides.
                transactional { userService.root.apply { banned = true; PasswordGenerator.setFor(this, "broken") } }
            }
            transactional { restorer.restoreRoot(World.ROOT_PASSWORD) }
            val (rootId, roleId) = transactional {
                val root = userService.root
                // The restore also renames root to "admin" and lifts the ban.
                assertEquals("admin" to false, root.login to root.banned)
                assertTrue(root.isPasswordCorrect(World.ROOT_PASSWORD))
                // single fails unless root holds exactly one System Admin grant.
                val assigned = root.grantedRoles.asSequence().single { it.role.name == DefaultRole.SYSTEM_ADMIN.roleName }
                assertTrue(assigned.scope is XdGlobalScope)
                // Hub ids are carried out of the transaction so Hub's copies can be checked
                // afterwards.
                root.hubUuid!! to assigned.role.hubUuid!!
            }
            val hubRoot = World.hub.find("users", rootId)!!
            // asBoolean(true) treats a missing field as true, so each assertFalse needs the field
            // to be present and false in Hub.
            assertFalse(hubRoot.path("banned").asBoolean(true))
            val password = hubRoot.path("details")[0].path("password")
            // Recomputes the hash from the salt Hub stored, proving Hub holds the restored
            // password.
            assertEquals(DigestUtils.sha256Hex(password.path("salt").asText() + World.ROOT_PASSWORD), password.path("hashedValue").asText())
            assertFalse(hubRoot.path("twoFactorAuthentication").path("enabled").asBoolean(true))
            assertFalse(hubRoot.path("webauthnDevice").path("enabled").asBoolean(true))
            assertEquals(DefaultRole.SYSTEM_ADMIN.roleName, World.hub.find("roles", roleId)?.path("name")?.asText())
        } finally {
            renameRootBack()
        }
    }

    @Test
    fun `root restore without a root user renames the user who holds the login admin`() {
        // Takes the root flag away from the current root without telling Hub, and keeps that user
        // for the cleanup.
        val formerRoot = runWith(ringNotificationsForThreadSuspend) { transactional { userService.root.apply { root = false } } }
        // Another user now holds the login "admin", which the restore must free up.
        val holder = transactional { XdUser.new { login = "admin"; fullName = "Not root" } }
        try {
            transactional { restorer.restoreRoot(World.ROOT_PASSWORD) }
            transactional {
                // After the restore exactly one user has the login "admin", and that user is the
                // new root.
                assertEquals(listOf(userService.root), XdUser.all().asSequence().filter { it.login == "admin" }.toList())
                assertTrue(holder.login != "admin" && userService.root != holder)
            }
        } finally {
            // The restored root loses its flag and gets a login of its own; the former root gets
            // its flag back.
            transactional { XdUser.findRoot()?.apply { root = false; login = "authtest-restored" }; formerRoot.root = true }
            renameRootBack()
        }
    }

    @Test
    fun `root restore runs at start only when asked for, with password admin`() {
        try {
            // Without the system property, changed() leaves root untouched, as the next line
            // checks.
            transactional { restorer.changed() }
            assertEquals("root", transactional { userService.root.login })
            System.setProperty("jetbrains.youtrack.admin.restore", "true")
            transactional { restorer.changed() }
            // With the property set, root comes back as "admin" with the password "admin".
            assertTrue(transactional { userService.root.let { it.login == "admin" && it.isPasswordCorrect("admin") } })
        } finally {
            System.clearProperty("jetbrains.youtrack.admin.restore")
            // Restores root again with the test password, so World.call can sign in.
            transactional { restorer.restoreRoot(World.ROOT_PASSWORD) }
            renameRootBack()
        }
    }

    // World.call signs in as root with its password
    private fun renameRootBack() {
        transactional { userService.root.login = "root" }
        // Signing in as root with the renamed login must answer 200 before the next test runs.
        assertEquals(200, World.call("GET", "admin/hub/settings").first)
    }
}
