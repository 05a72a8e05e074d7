// Stand-in for the host's SSL key and certificate storage (a PKCS12 key store kept in the database) and SSL context.
package jetbrains.youtrack.core.ssl

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.XdSingletonEntityType
import kotlinx.dnq.link.xdChildren0_N
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.query.toList
import kotlinx.dnq.xdNullableBlobProp
import kotlinx.dnq.xdParent
import kotlinx.dnq.xdRequiredStringProp
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.security.KeyStore
import java.security.cert.Certificate
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.UUID
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

abstract class XdStorage(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdStorage>() {
        val DEFAULT_PASSWORD_CHARS: CharArray = "changeit".toCharArray()
    }

    private var data by xdNullableBlobProp()
    val entries: XdMutableQuery<XdStorageEntry> by xdChildren0_N(XdStorageEntry::storage)

    val store: KeyStore
        get() = KeyStore.getInstance("PKCS12").apply { load(data, DEFAULT_PASSWORD_CHARS) }

    // applies the change to the stored key store and saves it back
    internal fun <R> update(change: (KeyStore) -> R): R {
        val ks = store
        return change(ks).also {
            data = ByteArrayInputStream(ByteArrayOutputStream().also { out -> ks.store(out, DEFAULT_PASSWORD_CHARS) }.toByteArray())
        }
    }

    protected fun entryFor(existing: XdStorageEntry?, name: String): XdStorageEntry =
        existing ?: XdStorageEntry.new { this.name = name; keystoreAlias = UUID.randomUUID().toString() }.also { entries.add(it) }
}

class XdKeyStorage(entity: Entity) : XdStorage(entity) {
    companion object : XdSingletonEntityType<XdKeyStorage>()

    // adds each private key of the PKCS12 input; the first one replaces [existing] when given
    fun import(input: InputStream, password: String, existing: XdStorageEntry?): List<XdStorageEntry>? {
        val source = KeyStore.getInstance("PKCS12").apply { load(input, password.toCharArray()) }
        val aliases = source.aliases().toList().filter { source.isKeyEntry(it) }
        if (aliases.isEmpty()) return null
        return update { ks ->
            aliases.mapIndexed { i, alias ->
                entryFor(existing.takeIf { i == 0 }, alias).also {
                    val key = source.getKey(alias, password.toCharArray())
                    ks.setKeyEntry(it.keystoreAlias, key, DEFAULT_PASSWORD_CHARS, source.getCertificateChain(alias))
                }
            }
        }
    }
}

class XdTrustStorage(entity: Entity) : XdStorage(entity) {
    companion object : XdSingletonEntityType<XdTrustStorage>()

    // null when the input is not an X.509 certificate
    fun addTrustedCert(input: InputStream, name: String, existing: XdStorageEntry?): XdStorageEntry? {
        val certificate = try {
            CertificateFactory.getInstance("X.509").generateCertificate(input)
        } catch (e: CertificateException) {
            return null
        }
        return update { ks -> entryFor(existing, name).also { ks.setCertificateEntry(it.keystoreAlias, certificate) } }
    }
}

class XdStorageEntry(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdStorageEntry>()

    var name by xdRequiredStringProp()
    var keystoreAlias by xdRequiredStringProp()
    var storage: XdStorage by xdParent(XdStorage::entries)

    val certificate: X509Certificate? get() = storage.store.getCertificate(keystoreAlias) as? X509Certificate

    override fun delete() {
        storage.update { it.deleteEntry(keystoreAlias) }
        super.delete()
    }
}

val Certificate.publicKeyAlgorithm: String? get() = publicKey?.algorithm

// The JVM's trusted CAs plus the trusted certificates, and the keys of the key storage.
fun createSSLContext(): SSLContext {
    val defaults = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(null as KeyStore?) }
    val trusted = KeyStore.getInstance("PKCS12").apply { load(null, null) }
    defaults.trustManagers.filterIsInstance<X509TrustManager>().flatMap { it.acceptedIssuers.toList() }
        .forEachIndexed { i, c -> trusted.setCertificateEntry("jvm-$i", c) }
    val own = XdTrustStorage.get()
    val ownStore = own.store
    own.entries.toList().forEach { e -> ownStore.getCertificate(e.keystoreAlias)?.let { trusted.setCertificateEntry(e.keystoreAlias, it) } }
    val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply {
        init(XdKeyStorage.get().store, XdStorage.DEFAULT_PASSWORD_CHARS)
    }
    val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(trusted) }
    return SSLContext.getInstance("TLS").apply { init(keys.keyManagers, trust.trustManagers, null) }
}
