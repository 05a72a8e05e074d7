/*
 * Mirrors application metadata to Hub. New records are exported, and each relevant update pushes
 * the current record.
 */
package jetbrains.youtrack.ring.listeners.db

import jetbrains.youtrack.persistent.XdApplicationMetaData
import jetbrains.youtrack.ring.export.hubAdapterFactory
import jetbrains.youtrack.ring.sync.service.YouTrackService
import jetbrains.youtrack.spring.runtime.ServiceLocator
import kotlinx.dnq.util.hasChanges

class MetaDataEntityListener : HubReplicatingEntityAdapter<XdApplicationMetaData>() {
    override fun added(added: XdApplicationMetaData) {
        hubAdapterFactory.metadataConfigAdapter.export(added)
    }

    override fun updated(old: XdApplicationMetaData, current: XdApplicationMetaData) {
        hubAdapterFactory.metadataConfigAdapter.update(current)
        // Only a change to the license field also triggers a YouTrackService update.
        if (old.hasChanges(XdApplicationMetaData::license)) {
            ServiceLocator.getBean<YouTrackService>().update()
        }
    }
}
