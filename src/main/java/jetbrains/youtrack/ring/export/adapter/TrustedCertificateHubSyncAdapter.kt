/*
 * Exports a trusted certificate from the local store to Hub and keeps it in step. add creates the
 * certificate in Hub and records its id through hubUuid. If Hub answers 409 and a certificate with
 * the same name exists in ringApi's certificate DAO, add links to that certificate instead. update
 * sends the current data and only logs web errors, and remove deletes by the stored id.
 * toCertificateDto builds the payload for both add and update from the name, the public-key
 * algorithm and the Base64 form of the certificate.
 */
package jetbrains.youtrack.ring.export.adapter

import java.security.cert.CertificateEncodingException

import javax.ws.rs.WebApplicationException

import jetbrains.jetpass.client.accounts.CertificateClient
import jetbrains.jetpass.rest.dto.CertificateJSON
import jetbrains.youtrack.api.ring.HubExportResult
import jetbrains.youtrack.core.ssl.publicKeyAlgorithm
import jetbrains.youtrack.core.ssl.XdStorageEntry
import jetbrains.youtrack.ring.client.hubClient
import jetbrains.youtrack.ring.client.ringApi
import jetbrains.youtrack.ring.export.FailureExportResult
import jetbrains.youtrack.ring.export.SuccessExportResult
import jetbrains.youtrack.ring.hubUuid
import jetbrains.youtrack.ring.hubUuidNotNull
import jetbrains.youtrack.ring.persistence.persistentLog

import mu.KLogging

import org.apache.commons.codec.binary.Base64

class TrustedCertificateHubSyncAdapter : XdEntityHubSyncAdapter<XdStorageEntry>() {
    private val client: CertificateClient
        get() = hubClient.accountsClient.certificateClient

    override fun add(youtrackEntity: XdStorageEntry): HubExportResult {
        try {
            val createdCertificate = client.createCertificate(youtrackEntity.toCertificateDto(), null)
            youtrackEntity.hubUuid = createdCertificate.id
            return SuccessExportResult(createdCertificate.id!!, "Trusted certificate ${youtrackEntity.name} exported to Hub")
        } catch (e: WebApplicationException) {
            // This lookup runs for every WebApplicationException, before the status is checked.
            // Other exceptions, such as the RuntimeException from toCertificateDto, are not caught
            // here and propagate to the caller.
            val certificates = ringApi.certificateDAO.getByName(youtrackEntity.name)

            // Only a 409 together with at least one same-named certificate counts as a link; any
            // other status, or a 409 with no match, is reported as a failure.
            return if (e.response.status == 409 && certificates.isNotEmpty()) {
                val id = certificates.first()!!.id
                youtrackEntity.hubUuid = id
                SuccessExportResult(id, "Trusted certificate ${youtrackEntity.name} linked with Hub")
            } else {
                FailureExportResult("Trusted certificate ${youtrackEntity.name} cannot be exported", e)
            }
        }
    }

    override fun update(youtrackEntity: XdStorageEntry) {
        try {
            client.updateCertificate(youtrackEntity.hubUuidNotNull, youtrackEntity.toCertificateDto())
        } catch (e: WebApplicationException) {
            // The response body goes to logger and a short message goes to persistentLog, and
            // nothing is rethrown, so the caller gets no sign that the update failed.
            val responseMessage = e.response.readEntity(String::class.java)
            logger.warn(responseMessage, e)
            persistentLog.warn("Unable to update truststore in Hub: ${e.message}")
        }
    }

    override fun remove(youtrackEntity: XdStorageEntry) {
        client.deleteCertificate(youtrackEntity.hubUuidNotNull)
    }

    private fun XdStorageEntry.toCertificateDto(): CertificateJSON {
        val certificateJSON = CertificateJSON()
        certificateJSON.name = this.name
        // The entry must hold a certificate; if it does not, !! throws a NullPointerException.
        val certificate = this.certificate!!
        certificateJSON.algorithm = certificate.publicKeyAlgorithm
        certificateJSON.data = try {
            // If the encoding fails, the CertificateEncodingException is logged and then rethrown
            // wrapped in a RuntimeException.
            Base64.encodeBase64(certificate.encoded).toString(Charsets.UTF_8)
        } catch (e: CertificateEncodingException) {
            logger.warn("Unable to serialize certificate for export", e)
            throw RuntimeException(e)
        }
        return certificateJSON
    }

    companion object : KLogging()
}
