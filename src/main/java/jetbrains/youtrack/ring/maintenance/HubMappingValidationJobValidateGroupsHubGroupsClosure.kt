/*
 * Adapts a UserGroupClient into a function from a page Filter to a list of IdItem, fetching one
 * user-group page with the field selection fixed at construction.
 */
package jetbrains.youtrack.ring.maintenance

import jetbrains.jetpass.api.IdItem
import jetbrains.jetpass.client.Filter
import jetbrains.jetpass.client.accounts.Partial
import jetbrains.jetpass.client.accounts.UserGroupClient

internal class HubMappingValidationJobValidateGroupsHubGroupsClosure(private val ugClient: UserGroupClient,
                               private val partial: Partial<Partial.UserGroup>) : (Filter) -> List<IdItem> {
    override fun invoke(filter: Filter) = ugClient.getUserGroupPage(filter, partial).usergroups
}
