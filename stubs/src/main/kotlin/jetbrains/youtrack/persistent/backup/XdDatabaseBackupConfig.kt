// Stand-in for the host's persistent model: the database backup settings.
package jetbrains.youtrack.persistent.backup

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdSingletonEntityType
import kotlinx.dnq.xdStringProp

class XdDatabaseBackupConfig(entity: Entity) : XdEntity(entity) {
    companion object : XdSingletonEntityType<XdDatabaseBackupConfig>()

    var backupLocation by xdStringProp()
}
