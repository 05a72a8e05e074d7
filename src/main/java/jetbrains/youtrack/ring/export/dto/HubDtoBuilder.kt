package jetbrains.youtrack.ring.export.dto

import jetbrains.jetpass.core.image.DataURI
import jetbrains.youtrack.core.persistent.XdPersistentFile
import jetbrains.youtrack.ring.persistence.persistentLog

interface HubDtoBuilder<T, V> {

    fun build(entity: T): V

    // File content as a data URI, or null when it can't be read
    val XdPersistentFile.dataUri: String?
        get() {
            return try {
                withContent {
                    DataURI(mimeType!!, it).dataURI
                }
            } catch (e: Exception) {
                persistentLog.warn("Can't export user group icon", e)
                return null
            }
        }
}
