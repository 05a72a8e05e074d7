/*
 * An entity counts as exported once hubUuid is set. export calls add only for entities that are
 * not yet exported; otherwise it returns AlreadyExportedResult carrying the stored id.
 */
package jetbrains.youtrack.ring.export.adapter

import jetbrains.youtrack.api.ring.HubExportResult
import jetbrains.youtrack.ring.export.AlreadyExportedResult
import jetbrains.youtrack.ring.hubUuid
import jetbrains.youtrack.ring.hubUuidNotNull

import kotlinx.dnq.XdEntity

abstract class XdEntityHubSyncAdapter<T : XdEntity> : HubSyncAdapter<T>() {

    override fun isExported(youtrackEntity: T): Boolean {
        return youtrackEntity.hubUuid != null
    }

    override fun export(youtrackEntity: T): HubExportResult {
        return if (isExported(youtrackEntity)) AlreadyExportedResult(youtrackEntity.hubUuidNotNull) else this.add(youtrackEntity)
    }
}
