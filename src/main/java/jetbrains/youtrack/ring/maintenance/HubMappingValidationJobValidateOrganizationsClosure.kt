/*
 * Checks that local organizations are mapped to organizations in Hub, running with a
 * TransientStoreSession. It sets the job status, collects Hub organization UUIDs through the job's
 * preloadHubUuids, and compares each XdOrganization's hubUuid against them. Organizations whose
 * UUID is not among them are logged as errors with a mapping quick fix; if there are none, a
 * single info line is logged.
 */
package jetbrains.youtrack.ring.maintenance

import jetbrains.exodus.database.TransientStoreSession
import jetbrains.jetpass.client.FieldPartial
import jetbrains.jetpass.client.accounts.Partial
import jetbrains.youtrack.core.persistent.XdOrganization
import jetbrains.youtrack.ring.client.hubClient
import jetbrains.youtrack.ring.hubUuid
import jetbrains.youtrack.ring.persistence.persistentLog
import jetbrains.youtrack.ring.persistence.quickfix.XdOrganizationMappingQuickFix
import kotlinx.dnq.query.toList

internal class HubMappingValidationJobValidateOrganizationsClosure(private val hubJob: HubMappingValidationJob) : (TransientStoreSession) -> Unit {
    override fun invoke(it: TransientStoreSession) {
        hubJob.setStatus("Validating Hub organization mapping...")
        val client = hubClient.accountsClient.organizationClient
        val partial = FieldPartial(Partial.Organization.ID, Partial.Organization.PROJECTS(Partial.Project.ID))
        // The lambda's it is the Filter handed in by preloadHubUuids, shadowing the session
        // parameter of the same name.
        val hubOrganizations = hubJob.preloadHubUuids {
            client.getOrganizationPage(it, partial).organizations
        }
        // All organizations are loaded into memory before filtering; an organization is broken
        // when the preloaded Hub UUIDs do not contain its hubUuid.
        val brokenOrganizations = XdOrganization.all().toList().filter { organization -> !hubOrganizations.contains(organization.hubUuid) }
        if (brokenOrganizations.isEmpty()) {
            persistentLog.info("All organizations have valid mappings in Hub ")
        } else {
            // A null hubUuid means the organization was never exported, while any other value
            // means Hub does not know that UUID; each broken organization gets its own error entry
            // and quick fix.
            brokenOrganizations.forEach { organization ->
                val message = if (organization.hubUuid == null) {
                    "Organization ${organization.name} is not exported to Hub"
                } else {
                    "Organization ${organization.name} has invalid Hub mapping"
                }
                persistentLog.error(message, XdOrganizationMappingQuickFix.new(organization))
            }
        }
    }
}
