/*
 * Pushes a changed database backup location to the bundle platform. The update hook acts only when
 * backupLocation changed and the bundle client's flag allows notification, then posts the new
 * value under the key bundle.backups-dir. Any exception from the post is logged as a warning and
 * not rethrown, so the entity update itself carries on.
 */
package jetbrains.youtrack.ring.listeners.db

import jetbrains.youtrack.core.persistent.SelfRegisteredXdListener
import jetbrains.youtrack.persistent.backup.XdDatabaseBackupConfig
import jetbrains.youtrack.ring.listeners.bundleRestClient
import kotlinx.dnq.util.hasChanges
import mu.KLogging
import org.apache.commons.io.IOUtils
import org.apache.http.util.EntityUtils
import org.springframework.stereotype.Service

@Service
class BackupLocationEntityListener : SelfRegisteredXdListener<XdDatabaseBackupConfig>() {
    override fun updatedSync(old: XdDatabaseBackupConfig, current: XdDatabaseBackupConfig) {
        if (old.hasChanges(XdDatabaseBackupConfig::backupLocation) && bundleRestClient.shouldNotifyBundle) {
            notifyBundlePlatformAboutBackupLocationChange(current.backupLocation!!)
        }
    }

    private fun notifyBundlePlatformAboutBackupLocationChange(location: String) {
        try {
            val response = bundleRestClient.post("bundle.backups-dir", location)
            // Only status 200 counts as success, and then the entity is consumed to release its
            // content; any other status logs the response body lines instead.
            if (response.statusLine.statusCode == 200) {
                EntityUtils.consume(response.entity)
                logger.info("New backup location [$location] propagated to bundle")
            } else {
                logger.info("Failed to post backup location [$location] to bundle: ${IOUtils.readLines(response.entity.content)}")
            }
        } catch (e: Exception) {
            logger.warn("Can't propagate backup location to bundle", e)
        }
    }

    companion object : KLogging()
}
