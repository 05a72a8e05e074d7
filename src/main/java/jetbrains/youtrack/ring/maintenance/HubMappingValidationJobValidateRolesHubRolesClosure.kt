/*
 * Exposes a RoleClient as a function from Filter to a list of IdItem that fetches one role page
 * with the partial given at construction and returns its roles.
 */
package jetbrains.youtrack.ring.maintenance

import jetbrains.jetpass.api.IdItem
import jetbrains.jetpass.client.Filter
import jetbrains.jetpass.client.accounts.Partial
import jetbrains.jetpass.client.accounts.RoleClient

internal class HubMappingValidationJobValidateRolesHubRolesClosure(private val client: RoleClient, private val partial: Partial<Partial.Role>) : (Filter) -> List<IdItem> {
    override fun invoke(filter: Filter) = client.getRolePage(filter, partial).roles
}
