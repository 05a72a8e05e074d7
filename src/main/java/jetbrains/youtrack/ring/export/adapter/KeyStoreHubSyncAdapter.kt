/*
 * Mirrors SSL key entries from local storage into Hub as key stores. add and update both turn the
 * entry into a one-entry PKCS12 store through toStoreDto, encode it as Base64, then create or
 * overwrite the Hub key store. add saves the Hub id on the entity with setHubUuid, and update and
 * remove read it back with getHubUuidNotNull, so add must have linked the entity before either is
 * called.
 */
package jetbrains.youtrack.ring.export.adapter

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.security.GeneralSecurityException
import java.security.KeyStore
import java.security.KeyStore.PasswordProtection

import javax.ws.rs.WebApplicationException

import jetbrains.jetpass.rest.dto.KeyStoreDataJSON
import jetbrains.jetpass.rest.dto.KeyStoreJSON
import jetbrains.youtrack.api.ring.HubExportResult
import jetbrains.youtrack.core.ssl.XdStorage
import jetbrains.youtrack.core.ssl.XdStorageEntry
import jetbrains.youtrack.ring.client.hubClient
import jetbrains.youtrack.ring.client.ringApi
import jetbrains.youtrack.ring.export.FailureExportResult
import jetbrains.youtrack.ring.export.SuccessExportResult
import jetbrains.youtrack.ring.getHubUuidNotNull
import jetbrains.youtrack.ring.persistence.persistentLog
import jetbrains.youtrack.ring.setHubUuid

import mu.KLogging

import org.apache.commons.codec.binary.Base64

class KeyStoreHubSyncAdapter : XdEntityHubSyncAdapter<XdStorageEntry>() {
    /**
     * A getter, so the store client is fetched from hubClient on every access rather than kept.
     */
    private val client get() = hubClient.accountsClientWithLongTimeouts.getStoreClient()

    override fun add(youtrackEntity: XdStorageEntry): HubExportResult {
        return try {
            val storeJSON = toStoreDto(youtrackEntity)
            // toStoreDto wraps key store failures in RuntimeException, which this catch does not
            // handle, so such failures leave add instead of becoming a FailureExportResult.
            val keyStore = client.createKeyStore(storeJSON, null)
            youtrackEntity.setHubUuid(keyStore.id)
            SuccessExportResult(keyStore.id!!, "SSL key ${youtrackEntity.name} exported to Hub")
        } catch (e: WebApplicationException) {
            val entries = ringApi.keyStoreDAO.getByName(youtrackEntity.name)
            // A 409 conflict with a Hub key of the same name counts as success: the entity is
            // linked to the first match instead of creating a duplicate. Any other status, or a
            // 409 with no key found by name, gives a failure result.
            if (e.response.status == 409 && entries.isNotEmpty()) {
                val entry = entries.first()!!
                youtrackEntity.setHubUuid(entry.id)
                SuccessExportResult(entry.id, "SSL key ${youtrackEntity.name} linked to existing Hub key")
            } else {
                FailureExportResult("SSL key  ${youtrackEntity.name}  cannot be exported to Hub", e)
            }
        }
    }

    override fun update(youtrackEntity: XdStorageEntry) {
        try {
            client.updateKeyStore(youtrackEntity.getHubUuidNotNull(), toStoreDto(youtrackEntity))
        } catch (e: WebApplicationException) {
            // The error is logged and swallowed here, so the caller of update is never told that
            // the update failed.
            val response = e.response.readEntity(String::class.java)
            KeyStoreHubSyncAdapter.logger.warn(response, e)
            persistentLog.warn("Unable to update keystore in Hub: ${e.message}")
        }
    }

    override fun remove(youtrackEntity: XdStorageEntry) {
        // There is no error handling here, so any client exception reaches the caller.
        client.deleteKeyStore(youtrackEntity.getHubUuidNotNull())
    }

    private fun toStoreDto(keyEntry: XdStorageEntry): KeyStoreJSON {
        val keyStoreJSON = KeyStoreJSON()
        try {
            keyStoreJSON.name = keyEntry.name
            val keyStoreDataJSON = KeyStoreDataJSON()
            val keyStore = KeyStore.getInstance("PKCS12")
            // Loading with null sets up an empty in-memory store, which must happen before
            // setEntry.
            keyStore.load(null)
            val pp = PasswordProtection(XdStorage.DEFAULT_PASSWORD_CHARS)
            // The entry is read from the source store under keystoreAlias and written under the
            // entity's name, so the exported store holds one entry keyed by that name.
            keyStore.setEntry(
                    keyEntry.name,
                    keyEntry.storage.store.getEntry(keyEntry.keystoreAlias, pp),
                    pp)
            KeyStoreHubSyncAdapter.logger.info("Keystore created for key entry ${keyEntry.name}")
            val storeStream = ByteArrayOutputStream()
            keyStore.store(storeStream, XdStorage.DEFAULT_PASSWORD_CHARS)
            storeStream.close()
            val value = Base64.encodeBase64(storeStream.toByteArray())
            keyStoreDataJSON.bytes = String(value).replace("\n".toRegex(), "")
            keyStoreDataJSON.password = "123456"
            keyStoreJSON.data = keyStoreDataJSON
            return keyStoreJSON
        } catch (e: GeneralSecurityException) {
            throw RuntimeException(e)
        } catch (e: IOException) {
            throw RuntimeException(e)
        }

    }

    companion object : KLogging()
}
