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

val Entity.hubUuid: String?
    get() {
        return this.getProperty(HUB_ID)?.toString()
    }

var Permission.hubUuid: String?
    get() {
        return ringSettings.entity.getProperty("\$\$permission_${name}\$\$")?.toString()
    }
    set(value) {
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

val XdUserGroup.isTeam: Boolean
    get() {
        return teamProjects.isNotEmpty()
    }
