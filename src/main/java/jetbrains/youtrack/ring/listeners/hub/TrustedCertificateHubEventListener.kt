/*
 * Mirrors Hub certificates into the local trust storage. Added and updated events both fetch the
 * certificate from Hub. An enabled certificate is decoded from base64 and stored, tagged with its
 * Hub id so later events can find it. A missing or disabled certificate has its local entry
 * deleted. Removed events delete the matching entry directly.
 */
package jetbrains.youtrack.ring.listeners.hub

import java.io.ByteArrayInputStream

import jetbrains.jetpass.api.event.Event
import jetbrains.jetpass.api.ssl.Certificate
import jetbrains.jetpass.client.FieldPartial
import jetbrains.jetpass.client.accounts.CertificateClient
import jetbrains.jetpass.client.accounts.Partial
import jetbrains.youtrack.core.ssl.XdStorageEntry
import jetbrains.youtrack.core.ssl.XdTrustStorage
import jetbrains.youtrack.ring.client.hubClient
import jetbrains.youtrack.ring.hubUuid

import kotlinx.dnq.query.toList

import mu.KLogging

import org.apache.commons.codec.binary.Base64

class TrustedCertificateHubEventListener : FilteringHubEventListener<Certificate>(false)  {

  companion object: KLogging() {
    /**
     * Limits the Hub fetch to the four fields addOrUpdateEntry reads.
     */
    val PARTIAL: FieldPartial<Partial.Certificate> = FieldPartial(Partial.Certificate.ID, Partial.Certificate.DATA, Partial.Certificate.NAME, Partial.Certificate.DISABLED)
  }

  override fun handleAdded(event: Event) {
    addOrUpdateEntry(event)
  }

  override fun handleUpdated(event: Event) {
    addOrUpdateEntry(event)
  }

  override fun handleRemoved(event: Event) {
    getEntry(event.targetId)?.delete()
  }

  private fun addOrUpdateEntry(event: Event) {
    client
      .getCertificate(event.targetId, PARTIAL)
      .apply {
        // a missing or disabled certificate must not stay trusted locally
        if (this == null || this.isDisabled != false) {
          // A null disabled flag also lands here, since only an explicit false keeps the
          // certificate.
          deleteEntry(event.targetId)
        } else {
          var entry = getEntry(event.targetId)
          val stream = ByteArrayInputStream(Base64.decodeBase64(this.data))
          val storage = XdTrustStorage.get()
          // The existing entry, or null, is passed so the storage can reuse it; if a null entry
          // comes back, name and Hub id are not recorded.
          entry = storage.addTrustedCert(stream, this.name!!, entry)
          entry?.name = this.name!!
          entry?.hubUuid = this.id
        }
      }
  }

  /**
   * Scans every stored entry and returns the first whose Hub id matches, or null.
   */
  private fun getEntry(hubUuid: String?) =
    XdTrustStorage.get().entries.toList().find { it.hubUuid == hubUuid }

  private fun deleteEntry(hubUuid: String?) {
    getEntry(hubUuid)?.apply {
      logger.info("Certificate ${this.name} is disabled or deleted in Hub, removing local instance")
      delete()
    }
  }

  /**
   * Resolved from hubClient on each access rather than cached.
   */
  private val client: CertificateClient
    get() = hubClient.accountsClient.certificateClient

}
