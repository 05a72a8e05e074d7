/*
 * Stores and reads the Hub identifier that links local entities and permissions to Hub. On
 * XdEntity and raw Entity the id is kept in a property named by HUB_ID. For a Permission it is
 * kept on the ringSettings entity under a key built from the permission name. The NotNull variants
 * throw IllegalArgumentException when no id is stored.
 */
package jetbrains.youtrack.ring

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.ring.persistence.ringSettings

import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.isNotEmpty
import kotlinx.dnq.xdStringProp

const val HUB_ID = "\$\$hubId\$\$"

var XdEntity.hubUuid: String? by xdStringProp(dbName = HUB_ID)

val XdEntity.hubUuidNotNull: String
    get() {
        return hubUuid
               ?: throw IllegalArgumentException("${this.entity.type} ${this.entityId} is not associated with Hub")
    }

// Function forms of the accessors, for callers that use them
@JvmName("hubUuidOf") fun XdEntity.getHubUuid(): String? = hubUuid
@JvmName("updateHubUuid") fun XdEntity.setHubUuid(value: String?) { hubUuid = value }
@JvmName("hubUuidNotNullOf") fun XdEntity.getHubUuidNotNull(): String = hubUuidNotNull

val Entity.hubUuid: String?
    get() {
        return this.getProperty(HUB_ID)?.toString()
    }

var Permission.hubUuid: String?
    get() {
        // Every permission shares the one ringSettings entity. A permission named X is kept under
        // the key $$permission_X$$, so two permissions with the same name would share an id.
        return ringSettings.entity.getProperty("\$\$permission_${name}\$\$")?.toString()
    }
    set(value) {
        // Setting null deletes the property rather than storing a null value.
        if (value == null) {
            ringSettings.entity.deleteProperty("\$\$permission_${name}\$\$")
        } else {
            ringSettings.entity.setProperty("\$\$permission_${name}\$\$", value)
        }
    }

val Permission.hubUuidNotNull: String
    get() {
        return hubUuid
               ?: throw IllegalArgumentException("Permission ${name} is not associated with hub")
    }

@JvmName("hubUuidOf") fun Permission.getHubUuid(): String? = hubUuid
@JvmName("hubUuidNotNullOf") fun getHubUuidNotNull(permission: Permission): String = permission.hubUuidNotNull

val XdUserGroup.isTeam: Boolean
    get() {
        // A group counts as a team as soon as it has at least one team project.
        return teamProjects.isNotEmpty()
    }
