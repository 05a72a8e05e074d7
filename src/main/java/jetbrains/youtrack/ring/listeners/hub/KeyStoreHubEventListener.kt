/*
 * Mirrors hub key stores into the local key storage. On add or update it fetches the key store's
 * name, id and Base64 data with its password, imports the decoded bytes, and tags the resulting
 * entry with the hub id. On removal it deletes the entry carrying that hub id.
 */
package jetbrains.youtrack.ring.listeners.hub

import java.io.ByteArrayInputStream
import jetbrains.jetpass.api.event.Event
import jetbrains.jetpass.api.ssl.KeyStore
import jetbrains.jetpass.client.FieldPartial
import jetbrains.jetpass.client.accounts.Partial
import jetbrains.youtrack.core.ssl.XdKeyStorage
import jetbrains.youtrack.core.ssl.XdStorageEntry
import jetbrains.youtrack.ring.client.hubClient
import jetbrains.youtrack.ring.hubUuid
import kotlinx.dnq.query.toList
import mu.KLogging
import org.apache.commons.codec.binary.Base64

@Suppress("unused")
class KeyStoreHubEventListener : FilteringHubEventListener<KeyStore>(false) {
    override fun handleAdded(event: Event) {
        addOrUpdateEntry(event)
    }

    override fun handleUpdated(event: Event) {
        addOrUpdateEntry(event)
    }

    override fun handleRemoved(event: Event) {
        val entry = getEntry(event)
        entry?.delete()
    }

    private fun addOrUpdateEntry(event: Event) {
        val client = client()
        // Only the fields in PARTIAL are requested; any of them being null throws, and wrap counts
        // that as a failed event.
        val json = client.getKeyStore(event.targetId, PARTIAL)!!
        val dataJson = json.data!!
        // Newlines are stripped from the Base64 text before decoding.
        val bytesEncodedString = dataJson.bytes!!.replace("\n".toRegex(), "")
        val bytes = Base64.decodeBase64(bytesEncodedString)
        val passwordString = dataJson.password!!
        // Passes the entry already linked to this hub id, or null when there is none.
        val entries = XdKeyStorage.get().import(ByteArrayInputStream(bytes), passwordString, getEntry(event))

        // A null result or a wrong count is only logged; the next line then throws on null or
        // empty and uses the first entry when there are several.
        if (entries?.size != 1) {
            logger.error("Hub keystore ${event.targetId} contains ${entries?.size} keys, 1 expected")
        }
        entries!!.first().apply {
            name = json.name!!
            hubUuid = json.id
        }
    }

    /**
     * Loads all storage entries and scans them linearly for the hub id.
     */
    private fun getEntry(event: Event): XdStorageEntry? = XdKeyStorage.get().entries.toList().firstOrNull { it.hubUuid == event.targetId }

    private fun client() = hubClient.accountsClientWithLongTimeouts.storeClient

    companion object : KLogging() {
        val PARTIAL = FieldPartial<Partial.KeyStore>(Partial.KeyStore.DATA(Partial.KeyStoreData.BYTES, Partial.KeyStoreData.PASSWORD), Partial.KeyStore.NAME, Partial.KeyStore.ID)
    }
}
