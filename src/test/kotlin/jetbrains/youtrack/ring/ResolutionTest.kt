/*
 * Tests how the module maps Hub ids, tokens and names to local entities, and how its Hub-facing
 * services behave. The services under test are taken by type from the running module's context
 * with `bean()`. Each test creates Hub documents through Hub's REST API with `hubDoc`, then calls
 * a service inside `transactional`. Where the scheduled event sync also imports the same data,
 * `awaitEventSync` polls the local store until the data is there. Global state changed for
 * reCAPTCHA is put back by `withCaptcha`. Names carry a `restest` prefix so they differ from those
 * of the other tests.
 */
package jetbrains.youtrack.ring

import com.fasterxml.jackson.databind.ObjectMapper
import java.net.ServerSocket
import java.security.KeyStore
import java.security.cert.Certificate
import java.util.Base64
import java.util.UUID
import jetbrains.youtrack.api.ring.CaptchaAuthException
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdRole
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.ssl.XdKeyStorage
import jetbrains.youtrack.core.ssl.XdStorageEntry
import jetbrains.youtrack.core.ssl.XdTrustStorage
import jetbrains.youtrack.config.ringConfig
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.ring.export.KeyStoreStartupSynchronizer
import jetbrains.youtrack.ring.impl.HubUuidResolverImpl
import jetbrains.youtrack.ring.impl.ReCaptchaImpl
import jetbrains.youtrack.ring.persistence.XdReCaptchaConfig
import jetbrains.youtrack.ring.sync.HubImportSynchronizer
import kotlinx.dnq.query.toList
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Assumptions.assumeFalse
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertDoesNotThrow
import org.junit.jupiter.api.assertThrows

class ResolutionTest {
    /**
     * One mapper is reused to serialize every request body.
     */
    private val mapper = ObjectMapper()

    // Creates (or deletes) a document in the Hub stand-in through its REST API, as Hub's own service; returns its id
    private fun hubDoc(path: String, body: Map<String, Any>? = null, method: String = "POST"): String =
        World.hubCall(method, path, body?.let { mapper.writeValueAsString(it) }).path("id").asText()

    /**
     * Builds the alias list Hub documents carry: `aliasOf("u1")` gives `[{id: u1, action:
     * MERGE}]`.
     */
    private fun aliasOf(id: String) = listOf(mapOf("id" to id, "action" to "MERGE"))

    /**
     * `reified` keeps `T` known at run time, so the bean is looked up by its class.
     */
    private inline fun <reified T> bean(): T = World.running.context.getBean(T::class.java)

    // Waits (at most 10 s) for the event sync, on its schedule, to bring a Hub change into the local store
    private fun awaitEventSync(condition: () -> Boolean) {
        // The condition is checked in a transaction every 100 ms, at most about 100 times. Past
        // the deadline the loop just returns, so the assertion that follows is what fails.
        val deadline = System.currentTimeMillis() + 10_000
        while (!transactional { condition() } && System.currentTimeMillis() < deadline) Thread.sleep(100)
    }

    @Test
    fun `a Hub user id, token or VCS name resolves to the local user, imported when missing`() {
        // The VCS user name is set now so that the lookup by VCS name can be checked later.
        val id = hubDoc("users", mapOf("login" to "restest-user", "name" to "Res User", "vcsUserNames" to listOf("restest-vcs")))
        val resolver = bean<HubUuidResolverImpl>()
        // The id is resolved without a prior sync, so the resolver itself must bring the user into
        // the local store.
        assertEquals("restest-user", transactional { resolver.resolveUser(id)?.login })
        transactional {
            // A token issued by Hub for the user, sent as a Bearer header, must resolve to the
            // user with the same Hub id.
            assertEquals(id, resolver.resolveUserByAuthHeader("Bearer " + World.hub.issueToken(id, false))?.user?.hubUuid)
            // Exactly one user must match the VCS name.
            assertEquals(listOf(id), resolver.findUsersByVcsUsername("restest-vcs").map { it.hubUuid })
        }
    }

    @Test
    fun `an import from Hub that failed does not keep the next import of the same Hub id from running`() {
        // A random key keeps this import from sharing its key with any other test or run.
        val key = UUID.randomUUID().toString()
        // Both specs share the key and differ only in their import body. Neither reports an
        // earlier import.
        fun spec(import: () -> String) = object : HubImportSynchronizer.ImportSpec<String>(key) {
            override fun doImport() = import()
            override fun findAlreadyImported(): String? = null
        }
        // `error()` throws `IllegalStateException`, which must reach the caller.
        assertThrows<IllegalStateException> { transactional { bean<HubImportSynchronizer>().doImport(spec { error("Hub went away") }) } }
        // A second import under the same key must still run and return its value after the
        // failure.
        assertEquals("imported", transactional { bean<HubImportSynchronizer>().doImport(spec { "imported" }) })
    }

    @Test
    fun `users, groups and projects resolve through Hub aliases, roles and organizations found`() {
        val resolver = bean<HubUuidResolverImpl>()
        val userA = hubDoc("users", mapOf("login" to "restest-alias", "name" to "Res Alias"))
        val groupA = hubDoc("usergroups", mapOf("name" to "restest-group"))
        // the event sync imports the new group as well: a resolve at the same moment would create it a second time
        awaitEventSync { XdUserGroup.all().toList().any { it.hubUuid == groupA } }
        // `!!` fails the test if either id is not resolved.
        val (user, group) = transactional { resolver.resolveUser(userA)!! to resolver.resolveGroup(groupA)!! }
        assertEquals("restest-group", transactional { group.name })
        // The organization is created now and checked only at the end, after the event sync has
        // had time to bring it in.
        val org = hubDoc("organizations", mapOf("name" to "restest-org", "key" to "RESTEST-ORG"))
        val (project, role) = transactional {
            // The project gets the resolved user as leader and a new team group, and a role is
            // created beside it. Their Hub ids are read in the next transaction.
            XdProject.new { name = "restest-project"; shortName = "RESTEST"; leader = user; team = XdUserGroup.new("restest team") } to
                XdRole.new { name = "restest-role" }
        }
        val (resourceA, roleId) = transactional { project.hubUuid!! to role.hubUuid!! }
        // The new user carries the first user's id as a MERGE alias.
        val userB = hubDoc("users", mapOf("login" to "restest-alias-2", "name" to "Res Alias", "aliases" to aliasOf(userA)))
        val groupB = hubDoc("usergroups", mapOf("name" to "restest-group-2", "aliases" to aliasOf(groupA)))
        // as Hub merges: the merged user and group are gone, their ids live on as aliases
        hubDoc("users/$userA", method = "DELETE")
        hubDoc("usergroups/$groupA", method = "DELETE")
        // The project's Hub resource id lives on only as an alias of a new resource.
        val resourceB = hubDoc("resources", mapOf("name" to "restest-resource-2", "aliases" to aliasOf(resourceA)))
        transactional {
            // Each new id must resolve to the very entity the merged id resolved to.
            assertEquals(user, resolver.resolveUser(userB))
            assertEquals(group, resolver.resolveGroup(groupB))
            assertEquals(project, resolver.resolveProjectByResourceUuid(resourceB))
            // The role is compared through `.entity`, the form `resolveRole` returns.
            assertEquals(role.entity, resolver.resolveRole(roleId))
        }
        // organizations come with the event sync
        awaitEventSync { resolver.resolveOrganization(org) != null }
        assertEquals("restest-org", transactional { resolver.resolveOrganization(org)?.name })
    }

    // The reCAPTCHA keys and the verify address of the Hub stand-in, put back afterwards
    private fun withCaptcha(block: (ReCaptchaImpl) -> Unit) {
        // The current keys are saved so the `finally` block can restore them.
        val old = transactional { XdReCaptchaConfig.get().let { it.publicKey to it.privateKey } }
        // `getProperty` gives null when the property is unset; the restore then clears it instead
        // of setting it.
        val oldUrl = System.getProperty(VERIFY_URL)
        try {
            transactional { XdReCaptchaConfig.get().apply { publicKey = "restest-site"; privateKey = "restest-secret" } }
            // Verification requests go to the `/recaptcha/api/siteverify` path on the Hub server's
            // port.
            System.setProperty(VERIFY_URL, "http://127.0.0.1:${World.hub.port}/recaptcha/api/siteverify")
            // `bean()` takes its type, `ReCaptchaImpl`, from the block's parameter; the whole
            // block runs in one transaction.
            transactional { block(bean()) }
        } finally {
            transactional { XdReCaptchaConfig.get().apply { publicKey = old.first; privateKey = old.second } }
            if (oldUrl == null) System.clearProperty(VERIFY_URL) else System.setProperty(VERIFY_URL, oldUrl)
        }
    }

    @Test
    fun `reCAPTCHA passes a token the verify service issued for the secret`() = withCaptcha { captcha ->
        assertTrue(captcha.isCaptchaSetUp())
        // The public key comes from the saved config.
        assertEquals("restest-site", captcha.getCaptchaPublicKey())
        assertDoesNotThrow { captcha.validate(World.hub.issueCaptchaToken("restest-secret")) }
    }

    @Test
    fun `reCAPTCHA refuses a missing or wrong token and an unreachable verify service`() = withCaptcha { captcha ->
        assertThrows<CaptchaAuthException> { captcha.validate(null) }
        // A token issued for another secret is refused by the verify service.
        assertThrows<CaptchaAuthException> { captcha.validate(World.hub.issueCaptchaToken("other-secret")) }
        // `ServerSocket(0)` takes a free port and `use` closes it, so nothing is likely to listen
        // there.
        val closedPort = ServerSocket(0).use { it.localPort }
        // The property is changed inside the block; `withCaptcha` restores it afterwards.
        System.setProperty(VERIFY_URL, "http://127.0.0.1:$closedPort/recaptcha/api/siteverify")
        // A valid token is still refused when the verify service cannot be reached.
        assertThrows<CaptchaAuthException> { captcha.validate(World.hub.issueCaptchaToken("restest-secret")) }
    }

    @Test
    fun `start-up sync imports Hub key stores and certificates missing locally`() {
        // The test is skipped when Hub is embedded.
        assumeFalse(ringConfig.hasEmbeddedHub, "external Hub only")
        val p12 = Base64.getDecoder().decode(P12)
        val cert = certificate()
        // the event sync paused: they are added to Hub while the server does not listen
        World.withEventSyncPaused {
            // The key store goes to Hub as MIME Base64 together with its password; the certificate
            // goes as plain Base64 of its encoded form.
            val keyId = hubDoc("keystores", mapOf("name" to "restest-key",
                "data" to mapOf("bytes" to Base64.getMimeEncoder().encodeToString(p12), "password" to "pw1234")))
            val certId = hubDoc("certificates", mapOf("name" to "restest-cert", "data" to Base64.getEncoder().encodeToString(cert.encoded)))
            // `start()` is called directly, the same step the module runs at start-up.
            transactional { bean<KeyStoreStartupSynchronizer>().start() }
            transactional {
                // Entries are keyed by name; if two share a name, the last one is kept.
                val entries = XdStorageEntry.all().toList().associateBy { it.name }
                assertEquals(keyId, entries["restest-key"]?.hubUuid)
                assertEquals(certId, entries["restest-cert"]?.hubUuid)
                // The key store's certificate must land in the local key storage, and the lone
                // certificate in the trust storage.
                assertEquals(cert, XdKeyStorage.get().store.getCertificate(entries["restest-key"]!!.keystoreAlias))
                assertEquals(cert, XdTrustStorage.get().store.getCertificate(entries["restest-cert"]!!.keystoreAlias))
            }
        }
    }

    companion object {
        /**
         * The name of the system property that holds the reCAPTCHA verify address.
         */
        const val VERIFY_URL = "jetbrains.youtrack.recaptcha.verifyUrl"

        // A PKCS12 key store (password pw1234) with one EC key "k" and its self-signed certificate CN=t5
        const val P12 = "MIIC+AIBAzCCAvEGCSqGSIb3DQEHAaCCAuIEggLeMIIC2jCCASAGCSqGSIb3DQEHAaCCAREEggENMIIBCTCCAQUGCyqGSIb3DQEM" +
            "CgECoIG9MIG6MGYGCSqGSIb3DQEFDTBZMDgGCSqGSIb3DQEFDDArBBS3nywS41igXbE0zyttvseMJ7cNYwICJxACASAwDAYIKoZI" +
            "hvcNAgkFADAdBglghkgBZQMEASoEEJoMXEAx6afdgrd6jsjbByYEUPckppYv251780g4ofyuAAcGX7l6a/DgUeDqVbn3NiefXn8n" +
            "W64QSvdHcqx1yGb/fXNhxvOF2HKT76A2+xHNnASBZdBWJG9rG/RxCbcUxKyZMTYwEQYJKoZIhvcNAQkUMQQeAgBrMCEGCSqGSIb3" +
            "DQEJFTEUBBJUaW1lIDE3OTY5MzkzOTc4NzMwggGyBgkqhkiG9w0BBwGgggGjBIIBnzCCAZswggGXBgsqhkiG9w0BDAoBA6CCAU4w" +
            "ggFKBgoqhkiG9w0BCRYBoIIBOgSCATYwggEyMIHZoAMCAQICCGEASAZ3SXitMAoGCCqGSM49BAMCMA0xCzAJBgNVBAMTAnQ1MCAX" +
            "DTI2MTIxMDIxNDk1N1oYDzIxMjYxMTE2MjE0OTU3WjANMQswCQYDVQQDEwJ0NTBZMBMGByqGSM49AgEGCCqGSM49AwEHA0IABAQC" +
            "Ku0UTO/k/kC3D2ta0ovL1VB6bVW/N6kSD36KZr5AbJlqWEtS0R6peoEYbCqL9XjFADsWMQ4R43+QzCc7xw6jITAfMB0GA1UdDgQW" +
            "BBRgUzmPvjPB/fiyTgeSMWjheOovmTAKBggqhkjOPQQDAgNIADBFAiA2OdgaZ9OibWP5j0eo2GdNuwMznZxvcjJltwItHW9juAIh" +
            "AO5iLRCvk01xuOgRlq8WBmJgcshV7Zte0+OfhaVFFhaZMTYwEQYJKoZIhvcNAQkUMQQeAgBrMCEGCSqGSIb3DQEJFTEUBBJUaW1l" +
            "IDE3OTY5MzkzOTc4NzM="

        // The certificate of the key store P12
        fun certificate(): Certificate =
            KeyStore.getInstance("PKCS12").apply { load(Base64.getDecoder().decode(P12).inputStream(), "pw1234".toCharArray()) }.getCertificate("k")
    }
}
