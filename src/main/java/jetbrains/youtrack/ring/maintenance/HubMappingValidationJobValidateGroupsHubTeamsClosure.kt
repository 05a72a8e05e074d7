/*
 * Turns a ProjectTeamClient into a function from a page Filter to IdItem entries, requesting one
 * team page with the team ID partial on every call.
 */
package jetbrains.youtrack.ring.maintenance

import jetbrains.jetpass.api.IdItem
import jetbrains.jetpass.client.Filter
import jetbrains.jetpass.client.accounts.Partial
import jetbrains.jetpass.client.accounts.ProjectTeamClient

internal class HubMappingValidationJobValidateGroupsHubTeamsClosure(private val teamClient: ProjectTeamClient) : (Filter) -> List<IdItem> {
    override fun invoke(filter: Filter) = teamClient.getProjectTeamPage(
        filter, Partial.projectTeam(Partial.ProjectTeam.ID)
    ).projectteams
}
