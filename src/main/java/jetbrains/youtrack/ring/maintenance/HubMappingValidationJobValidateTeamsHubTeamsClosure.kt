/*
 * On each call, queries the ProjectTeamClient for one page using the stored partial and returns
 * that page's project teams as IdItem entries.
 */
package jetbrains.youtrack.ring.maintenance

import jetbrains.jetpass.api.IdItem
import jetbrains.jetpass.client.Filter
import jetbrains.jetpass.client.accounts.Partial
import jetbrains.jetpass.client.accounts.ProjectTeamClient

internal class HubMappingValidationJobValidateTeamsHubTeamsClosure(private val client: ProjectTeamClient, private val partial: Partial<Partial.ProjectTeam>) : (Filter) -> List<IdItem> {
    override fun invoke(filter: Filter) = client.getProjectTeamPage(filter, partial).projectteams
}
