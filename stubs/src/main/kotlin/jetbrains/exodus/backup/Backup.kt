// Stand-in for Xodus' backup contracts (what the host's backup drives).
package jetbrains.exodus.backup

fun interface Backupable {
    fun getBackupStrategy(): BackupStrategy
}

abstract class BackupStrategy {
    open fun beforeBackup() {}
    open fun afterBackup() {}
}
