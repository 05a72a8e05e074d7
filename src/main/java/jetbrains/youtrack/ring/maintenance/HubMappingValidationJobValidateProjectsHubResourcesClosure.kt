/*
 * Wraps a ResourceClient as a function from Filter to a list of IdItem, returning the resources of
 * one fetched page, with fields limited by the partial given at construction.
 */
package jetbrains.youtrack.ring.maintenance

import jetbrains.jetpass.api.IdItem
import jetbrains.jetpass.client.Filter
import jetbrains.jetpass.client.accounts.Partial
import jetbrains.jetpass.client.accounts.ServiceClient

internal class HubMappingValidationJobValidateProjectsHubResourcesClosure(private val client: ServiceClient.ResourceClient,
                                  private val partial: Partial<Partial.Resource>) : (Filter) -> List<IdItem> {
    override fun invoke(filter: Filter) = client.getResourcePage(filter, partial).resources
}
