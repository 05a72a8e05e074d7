/*
 * On application start, pulls key stores and trusted certificates from Hub and imports into local
 * storage each one whose name is not yet present, tagging the new entry with its Hub id. Key
 * stores come through the long-timeout accounts client and certificates through the regular one.
 * Disabled certificates are not imported; their local copy, found by Hub id, is deleted instead.
 * Each key import is flushed on its own, while certificate changes are flushed once at the end.
 */
package jetbrains.youtrack.ring.export

import java.io.ByteArrayInputStream

import jetbrains.youtrack.api.application.AppLifecycleListener
import jetbrains.youtrack.config.ringConfig
import jetbrains.youtrack.core.flush
import jetbrains.youtrack.core.ssl.XdKeyStorage
import jetbrains.youtrack.core.ssl.XdStorageEntry
import jetbrains.youtrack.core.ssl.XdTrustStorage
import jetbrains.youtrack.ring.client.hubClient
import jetbrains.youtrack.ring.hubUuid
import jetbrains.youtrack.ring.listeners.hub.KeyStoreHubEventListener
import jetbrains.youtrack.ring.listeners.hub.TrustedCertificateHubEventListener

import kotlinx.dnq.query.filter
import kotlinx.dnq.query.isEmpty
import kotlinx.dnq.query.toList

import org.apache.commons.codec.binary.Base64
import org.springframework.stereotype.Service

@Service
class KeyStoreStartupSynchronizer : AppLifecycleListener {

    override fun start() {
        // Runs only when Hub integration is enabled and the Hub is not embedded.
        if (ringConfig.isEnabled && !ringConfig.hasEmbeddedHub) {

            val keyStoreClient = hubClient.accountsClientWithLongTimeouts.storeClient
            keyStoreClient.getKeyStorePage(
                null,
                KeyStoreHubEventListener.PARTIAL
            ).keystores.forEach { json ->

                val keyExists = XdStorageEntry.all().filter { it.name eq json.name }.isEmpty.not()

                // Matches by name only across all storage entries, so a local entry with the same
                // name blocks the import even if its content differs.
                if (!keyExists) {

                    // Any failure, including a null data, bytes or password field, is logged and
                    // skips only this key store; the rest are still processed.
                    try {
                        val storageJSON = json.data!!

                        // Line breaks are removed before Base64 decoding.
                        val bytes = storageJSON.bytes!!.replace("\n", "")

                        val decodedKey = Base64.decodeBase64(bytes)

                        val xdKeyStorageEntries = XdKeyStorage.get().import(
                            ByteArrayInputStream(decodedKey),
                            storageJSON.password!!,
                            null
                        )

                        // Only the first imported entry is renamed and linked to the Hub id; a
                        // null or empty result links nothing.
                        val xdEntry = xdKeyStorageEntries?.firstOrNull()
                        xdEntry?.name = json.name!!
                        xdEntry?.hubUuid = json.id

                        // Commits each successful key import before the next one starts.
                        flush()

                    } catch (e: Exception) {
                        KeyStoreHubEventListener.logger.warn("Failed to import SSL key from hub - ${json.name}. Reason: ${e.message}")
                    }
                }
            }

            val certificateClient = hubClient.accountsClient.certificateClient

            certificateClient.getCertificatePage(
                null,
                TrustedCertificateHubEventListener.PARTIAL
            ).certificates.forEach { json ->

                if (json.isDisabled == true) {
                    // Deletes the local copy, if any, and skips importing this certificate.
                    deleteEntry(json.id)
                    return@forEach
                }

                // Matches by name, but only among trust storage entries.
                val certExists = XdTrustStorage.get().entries.filter { it.name eq json.name }.isEmpty.not()

                if (!certExists) {
                    val input = ByteArrayInputStream(Base64.decodeBase64(json.data))
                    val trustStorageEntry = XdTrustStorage.get().addTrustedCert(
                        input,
                        json.name!!,
                        null
                    )

                    trustStorageEntry?.name = json.name!!
                    trustStorageEntry?.hubUuid = json.id!!
                }
            }

            // Commits certificate additions and deletions together; unlike key imports,
            // certificate failures are not caught.
            flush()
        }
    }

    private fun getEntry(hubUuid: String): XdStorageEntry? {
        // Scans all trust entries in order and returns the first match, or null.
        return XdTrustStorage.get().entries.toList().firstOrNull { it.hubUuid == hubUuid }
    }

    private fun deleteEntry(hubUuid: String) {
        val entry = getEntry(hubUuid)
        if (entry != null) {
            TrustedCertificateHubEventListener.logger.info("Certificate ${entry.name} is disabled or deleted in Hub, removing local instance")
            entry.delete()
        }
    }

    override fun stop() {
        super.stop()
    }

}
