/*
 * Wraps a UserClient so that each Filter yields the users of a single page, requested with the
 * partial fixed when the function was constructed.
 */
package jetbrains.youtrack.ring.maintenance

import jetbrains.jetpass.api.IdItem
import jetbrains.jetpass.client.Filter
import jetbrains.jetpass.client.accounts.Partial
import jetbrains.jetpass.client.accounts.UserClient

internal class HubMappingValidationJobValidateUsersHubUsersClosure(private val client: UserClient, private val partial: Partial<Partial.User>) : (Filter) -> List<IdItem> {
    override fun invoke(filter: Filter) = client.getUserPage(filter, partial).users
}
