/*
 * Serves the single Hub settings object as JSON at admin/hub/settings, presenting the stored
 * ringSettings entity through HubIntegrationSettings.
 */
package jetbrains.youtrack.ring.rest

import javax.ws.rs.Path
import javax.ws.rs.Produces

import jetbrains.exodus.database.TransientEntity
import jetbrains.youtrack.gaprest.YouTrackSingletonResource
import jetbrains.youtrack.ring.persistence.ringSettings

import org.springframework.stereotype.Component

@Component
@Path("admin/hub/settings")
@Produces("application/json")
class HubIntegrationSettingsResource : YouTrackSingletonResource<HubIntegrationSettings>(HubIntegrationSettings::class) {
    /**
     * Supplies the stored entity that the singleton resource presents.
     */
    override fun getValue(): TransientEntity = ringSettings.entity as TransientEntity
}
