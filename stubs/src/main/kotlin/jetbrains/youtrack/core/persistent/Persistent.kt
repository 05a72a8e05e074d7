// Stand-in for the host's persistent model: organizations, notification settings, files, self-registered listeners.
package jetbrains.youtrack.core.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.XdEnumEntity
import kotlinx.dnq.XdEnumEntityType
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.XdSingletonEntityType
import kotlinx.dnq.creator.findOrNew
import kotlinx.dnq.enumField
import kotlinx.dnq.listener.XdEntityListener
import kotlinx.dnq.listener.addListener
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.filter
import kotlinx.dnq.xdBlobProp
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdNullableIntProp
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp
import java.io.InputStream
import java.lang.reflect.ParameterizedType

class XdOrganization(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdOrganization>()

    var name by xdRequiredStringProp()
    var key by xdRequiredStringProp(unique = true)
    var description by xdStringProp()
    var iconUrl by xdStringProp()
    var containsAllUsersGroup by xdBooleanProp()
    val projects: XdMutableQuery<XdProject> by xdLink0_N(XdProject::organization)
}

class XdMailSendProtocol(entity: Entity) : XdEnumEntity(entity) {
    companion object : XdEnumEntityType<XdMailSendProtocol>() {
        val SMTP by enumField()
        val SMTPS by enumField()
        val SMTP_TLS by enumField()

        // Hub's protocol names: SMTP, SMTP+SSL, SMTP+TLS
        fun fromString(s: String?): XdMailSendProtocol = when (s?.uppercase()) {
            "SMTP+SSL", "SMTPS" -> SMTPS
            "SMTP+TLS", "SMTP_TLS" -> SMTP_TLS
            else -> SMTP
        }
    }
}

class XdNotificationsConfig(entity: Entity) : XdEntity(entity) {
    companion object : XdSingletonEntityType<XdNotificationsConfig>()

    var baseUrl by xdStringProp()
    var enableSmtp by xdBooleanProp()
    var defaultSmtp by xdBooleanProp()
    var smtpHost by xdStringProp()
    var smtpPort by xdNullableIntProp()
    var smtpFrom by xdStringProp()
    var smtpLogin by xdStringProp()
    var smtpPassword by xdStringProp()
    var smtpAnonymous by xdBooleanProp()
    var mailProtocol: XdMailSendProtocol? by xdLink0_1(XdMailSendProtocol)
}

class XdPersistentFile(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdPersistentFile>()

    var name by xdRequiredStringProp()
    var mimeType by xdStringProp()
    var content: InputStream by xdBlobProp()

    fun <R> withContent(block: (InputStream) -> R): R = content.use(block)
}

// A listener that adds itself, when created, to the store of the entity type given as its type argument.
abstract class SelfRegisteredXdListener<T : XdEntity> : XdEntityListener<T> {
    init {
        val entityClass = (javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[0] as Class<*>
        @Suppress("UNCHECKED_CAST")
        val type = entityClass.getField("Companion").get(null) as XdEntityType<T>
        type.store.changesMultiplexer.addListener(type, this)
    }
}

// The group of every user, created when missing.
val xdAllUsersGroup: XdUserGroup
    get() = XdUserGroup.all().asSequence().firstOrNull { it.allUsersGroup }
        ?: XdUserGroup.findOrNew(XdUserGroup.filter { it.name eq "All Users" }) { name = "All Users" }.apply { allUsersGroup = true }

class PersistentDataEnvironment {
    @Volatile var isReadonly: Boolean = java.lang.Boolean.getBoolean("jetbrains.youtrack.readonly")
    @Volatile var isClosed: Boolean = false

    fun isOpen(): Boolean = !isClosed
}

val persistentDataEnvironment = PersistentDataEnvironment()
