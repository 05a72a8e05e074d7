// Stand-in for the host's persistent model: application metadata, user profiles, export specs and project helpers.
package jetbrains.youtrack.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.XdPersistentFile
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.issue.XdProjectPin
import jetbrains.youtrack.core.persistent.user.XdUser
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.XdSingletonEntityType
import kotlinx.dnq.link.OnDeletePolicy.CASCADE
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp
import java.util.Locale

class XdApplicationMetaData(entity: Entity) : XdEntity(entity) {
    companion object : XdSingletonEntityType<XdApplicationMetaData>() {
        val locale: Locale get() = get().locale
    }

    var license by xdStringProp()
    var username by xdStringProp()
    var logo: XdPersistentFile? by xdLink0_1(XdPersistentFile, onDelete = CASCADE)
    private var localeTag by xdStringProp(dbName = "locale")

    var locale: Locale
        get() = localeTag?.let(Locale::forLanguageTag) ?: Locale.ENGLISH
        set(value) { localeTag = value.toLanguageTag() }

    // a licence needs both its key and the name it was issued to
    val licenseError: String?
        get() = when {
            license.isNullOrBlank() -> "No license key"
            username.isNullOrBlank() -> "No license name"
            else -> null
        }
}

class XdUserProfile(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdUserProfile>()

    var user: XdUser by xdLink1(XdUser, onTargetDelete = CASCADE)
    private var localeTag by xdStringProp(dbName = "locale")

    var locale: Locale
        get() = localeTag?.let(Locale::forLanguageTag) ?: XdApplicationMetaData.locale
        set(value) { localeTag = value.toLanguageTag() }
}

// Which Hub project a local project's resource is to be exported into.
class XdProjectExportSpec(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdProjectExportSpec>()

    var localProject: XdProject? by xdLink0_1(XdProject, onTargetDelete = CASCADE)
    var hubProjectToExportResourceInto by xdRequiredStringProp()
}

// The placeholder user for data whose user is unknown.
class XdUndefinedUser(entity: Entity) : XdUser(entity) {
    companion object : XdSingletonEntityType<XdUndefinedUser>()

    override val isSystem: Boolean get() = true

    override fun constructor() {
        super.constructor()
        login = "<undefined_user>"
        fullName = "Undefined User"
    }
}

fun XdUser.markAsRoot() {
    root = true
}

// The user's profile, created when missing.
val XdUser.profile: XdUserProfile
    get() = XdUserProfile.filter { it.user eq this@profile }.firstOrNull() ?: XdUserProfile.new { user = this@profile }

var XdProject.scheduledForRemoval: Boolean by xdBooleanProp()

fun XdProject.setPinned(pinned: Boolean, user: XdUser) {
    val pin = XdProjectPin.filter { (it.project eq this@setPinned) and (it.user eq user) }.firstOrNull()
    when {
        pin != null -> pin.pinned = pinned
        pinned -> XdProjectPin.new { project = this@setPinned; this.user = user; this.pinned = true }
    }
}

var XdProject.icon: XdPersistentFile? by xdLink0_1(XdPersistentFile, onDelete = CASCADE)
