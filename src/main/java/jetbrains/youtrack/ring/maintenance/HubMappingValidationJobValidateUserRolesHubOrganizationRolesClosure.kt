/*
 * Turns a BaseAccountsClient into a function from Filter to a list of IdItem that fetches one
 * organization-role page, passing only the filter and no partial.
 */
package jetbrains.youtrack.ring.maintenance

import jetbrains.jetpass.api.IdItem
import jetbrains.jetpass.client.Filter
import jetbrains.jetpass.client.accounts.BaseAccountsClient

internal class HubMappingValidationJobValidateUserRolesHubOrganizationRolesClosure(private val client: BaseAccountsClient) : (Filter) -> List<IdItem> {
    override fun invoke(filter: Filter) = client.organizationRoleClient.getOrganizationRolePage(filter).organizationRoles
}
