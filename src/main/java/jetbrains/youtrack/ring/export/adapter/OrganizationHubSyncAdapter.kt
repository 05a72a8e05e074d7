/*
 * Links a YouTrack organization to the Hub organization of the same name, creating one in Hub when
 * none is found, and stores the Hub id on the local entity. The export method searches Hub by
 * name, takes the first match's id or the id returned by creation, saves it through setHubUuid and
 * returns a success result. Any exception becomes a failure result naming the organization.
 */
package jetbrains.youtrack.ring.export.adapter

import jetbrains.jetpass.client.FieldPartial
import jetbrains.jetpass.client.Filter
import jetbrains.jetpass.client.accounts.Partial
import jetbrains.jetpass.rest.dto.OrganizationJSON
import jetbrains.youtrack.api.ring.HubExportResult
import jetbrains.youtrack.core.persistent.XdOrganization
import jetbrains.youtrack.ring.client.hubClient
import jetbrains.youtrack.ring.export.FailureExportResult
import jetbrains.youtrack.ring.export.SuccessExportResult
import jetbrains.youtrack.ring.setHubUuid

class OrganizationHubSyncAdapter : XdEntityHubSyncAdapter<XdOrganization>() {
    override fun export(youtrackEntity: XdOrganization): HubExportResult {
        try {
            val hubUuidQuery = Filter()
            hubUuidQuery.query("name: {" + youtrackEntity.name + "}")

            val organizationClient = hubClient.accountsClient.getOrganizationClient()
            // Only the id field is requested, since nothing else from the match is read.
            val hubResponse = organizationClient.getOrganizationPage(hubUuidQuery, FieldPartial<OrganizationJSON>(Partial.Organization.ID)).getOrganizations()
            var syncResult: HubExportResult
            if (!hubResponse.isEmpty()) {
                // When several organizations match, the first one returned is linked.
                val orgInfo = hubResponse[0]
                val ringId = orgInfo.getId()!!
                youtrackEntity.setHubUuid(ringId)
                syncResult = SuccessExportResult(ringId, "Organization " + youtrackEntity.name + " linked with Hub")
            } else {
                val hubOrganizationJSON = OrganizationJSON()
                hubOrganizationJSON.name = youtrackEntity.name
                val response = organizationClient.createOrganization(hubOrganizationJSON)
                youtrackEntity.setHubUuid(response.id)
                syncResult = SuccessExportResult(response.id!!, "Organization " + youtrackEntity.name + " exported into Hub")
            }
            return syncResult
        } catch (e: Exception) {
            // A null id hitting the !! checks also ends up here as a failure.
            return FailureExportResult("The following organization cannot be exported to hub: " + youtrackEntity.name, e)
        }
    }
}
