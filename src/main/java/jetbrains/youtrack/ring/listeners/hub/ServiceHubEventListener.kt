/*
 * Reacts to Hub service events by keeping local state in step with Hub. A removal refreshes the
 * mobile and Konnector service beans. An update matters only when it targets this instance's own
 * service id: the service's base URLs are then fetched from Hub and pushed into the redirect URI
 * registry.
 */
package jetbrains.youtrack.ring.listeners.hub

import jetbrains.jetpass.api.Service
import jetbrains.jetpass.api.event.Event
import jetbrains.jetpass.client.accounts.Partial
import jetbrains.youtrack.ring.client.hubClient
import jetbrains.youtrack.ring.persistence.ringSettings
import jetbrains.youtrack.ring.rest.redirectUriRegistry
import jetbrains.youtrack.ring.sync.service.KonnectorService
import jetbrains.youtrack.ring.sync.service.YouTrackMobileService
import jetbrains.youtrack.spring.runtime.ServiceLocator

class ServiceHubEventListener : FilteringHubEventListener<Service>(false) {

  override fun removed(event: Event) {
    ServiceLocator.getBean<YouTrackMobileService>().update()

    ServiceLocator.getBean<KonnectorService>().update()
  }

  override fun handleUpdated(event: Event) {
    if (event.targetId == ringSettings.serviceId) {
      updateUris(event.targetId)
    }
  }

  private fun updateUris(id: String) {
    val partial = Partial.service(Partial.Service.BASE_URLS)
    // Only the base URL field is requested; if Hub returns no service or no URLs, the registry is
    // left unchanged, and duplicate URLs collapse in the set.
    hubClient.accountsClient.serviceClient.getService(id, partial)?.getBaseUrls()?.apply {
      redirectUriRegistry.updateRedirectUris(this.toSet())
    }
  }
}
