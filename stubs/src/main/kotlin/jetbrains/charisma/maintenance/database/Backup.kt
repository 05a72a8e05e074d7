// Stand-in for the host's database backup: optional backupables and a folder copy strategy driven by the backup.
package jetbrains.charisma.maintenance.database

import java.io.File
import jetbrains.exodus.backup.BackupStrategy
import jetbrains.exodus.backup.Backupable
import jetbrains.youtrack.spring.runtime.ServiceLocator
import mu.KLogging

interface OptionalBackupable {
    fun getBackupable(): Backupable
    fun isRequired(): Boolean
}

open class FolderBackupStrategy(val folder: File, val prefix: String) : BackupStrategy() {
    open fun copyTo(target: File) {
        folder.copyRecursively(File(target, prefix), overwrite = true)
    }
}

object DatabaseBackup : KLogging() {
    // Backs up every required optional backupable into [target]; folder strategies copy their folder.
    fun backup(target: File) {
        for (optional in ServiceLocator.applicationContext.getBeansOfType(OptionalBackupable::class.java).values) {
            if (!optional.isRequired()) continue
            val strategy = optional.getBackupable().getBackupStrategy()
            strategy.beforeBackup()
            try {
                (strategy as? FolderBackupStrategy)?.copyTo(target)
                logger.info("Backed up ${optional.javaClass.simpleName} into $target")
            } finally {
                strategy.afterBackup()
            }
        }
    }
}
