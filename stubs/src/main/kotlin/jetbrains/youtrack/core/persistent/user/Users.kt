// Stand-in for the host's persistent model: users, user types and groups.
package jetbrains.youtrack.core.persistent.user

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.NodeBase
import jetbrains.youtrack.core.persistent.XdOrganization
import jetbrains.youtrack.core.persistent.issue.XdProject
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEnumEntity
import kotlinx.dnq.XdEnumEntityType
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.enumField
import kotlinx.dnq.link.OnDeletePolicy.CLEAR
import kotlinx.dnq.link.xdChildren0_N
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp
import org.apache.commons.codec.digest.DigestUtils
import org.apache.commons.lang3.RandomStringUtils

// A user or a group: the holder of assigned roles (deleted with it).
abstract class XdAuthorityHolder(entity: Entity) : XdEntity(entity) {
    val grantedRoles: XdMutableQuery<XdAssignedRole> by xdChildren0_N(XdAssignedRole::holder)
}

class XdUserType(entity: Entity) : XdEnumEntity(entity) {
    companion object : XdEnumEntityType<XdUserType>() {
        val STANDARD_USER by enumField()
        val REPORTER by enumField()
        val AGENT by enumField()
    }
}

open class XdUser(entity: Entity) : XdAuthorityHolder(entity) {
    companion object : XdNaturalEntityType<XdUser>() {
        const val GUEST_LOGIN = "guest"

        // users that are people: no system users
        val allUsers: XdQuery<XdUser> get() = all().query(object : NodeBase() {
            override fun matches(entity: Entity) = !wrap(entity).isSystem
        })

        @JvmName("allUsersQuery")
        fun getAllUsers(): XdQuery<XdUser> = allUsers

        fun findRoot(): XdUser? = all().asSequence().firstOrNull { it.root }

        fun generateUniqueLogin(login: String): String = generateSequence(0) { it + 1 }
            .map { if (it == 0) login else "$login$it" }
            .first { candidate -> all().asSequence().none { it.login == candidate } }

        fun hashPassword(salt: String, plain: String): String = DigestUtils.sha256Hex(salt + plain)
    }

    var login by xdRequiredStringProp(unique = true)
    var fullName by xdStringProp()
    var email by xdStringProp()
    var isEmailVerified by xdBooleanProp()
    var banned by xdBooleanProp()
    var banBadge by xdStringProp()
    var type: XdUserType by xdLink1(XdUserType)
    var requireTwoFactorAuthentication by xdBooleanProp()
    var hasTwoFactorAuthentication by xdBooleanProp()
    var root by xdBooleanProp()
    var isService by xdBooleanProp()
    var password by xdStringProp()
    var salt by xdStringProp()
    val groups: XdMutableQuery<XdUserGroup> by xdLink0_N(XdUserGroup::users, onTargetDelete = CLEAR)
    val ownOrganizations: XdMutableQuery<XdOrganization> by xdLink0_N(XdOrganization, onTargetDelete = CLEAR)

    open val isSystem: Boolean get() = false
    val isGuest: Boolean get() = login == GUEST_LOGIN
    val visibleName: String get() = fullName?.takeIf { it.isNotBlank() } ?: login

    var emailVerified: Boolean
        get() = isEmailVerified
        @JvmName("changeEmailVerified") set(value) { isEmailVerified = value }

    @JvmName("visibleNameCall")
    fun getVisibleName(): String = visibleName

    // password = sha256Hex(salt + plain) with a fresh random salt
    fun changePassword(plain: String) {
        salt = RandomStringUtils.randomAlphanumeric(16)
        password = hashPassword(salt!!, plain)
    }

    fun isPasswordCorrect(plain: String): Boolean = password != null && password == hashPassword(salt ?: "", plain)

    override fun constructor() {
        super.constructor()
        type = XdUserType.STANDARD_USER
    }
}

class XdSystemUser(entity: Entity) : XdUser(entity) {
    companion object : XdNaturalEntityType<XdSystemUser>()

    override val isSystem: Boolean get() = true

    override fun constructor() {
        super.constructor()
        login = "<system_user_${entity.toIdString()}>"
        fullName = "System User"
    }
}

class XdUserGroup(entity: Entity) : XdAuthorityHolder(entity) {
    companion object : XdNaturalEntityType<XdUserGroup>() {
        fun new(name: String): XdUserGroup = new { this.name = name }
        fun find(name: String): XdUserGroup? = filter { it.name eq name }.firstOrNull()
    }

    var name by xdRequiredStringProp(unique = true)
    var description by xdStringProp()
    var addNewUser by xdBooleanProp()
    var allUsersGroup by xdBooleanProp()
    var registeredUsersGroup by xdBooleanProp()
    var parentGroup: XdUserGroup? by xdLink0_1(XdUserGroup::subGroups, onTargetDelete = CLEAR)
    val subGroups: XdMutableQuery<XdUserGroup> by xdLink0_N(XdUserGroup::parentGroup, onTargetDelete = CLEAR)
    val users: XdMutableQuery<XdUser> by xdLink0_N(XdUser::groups, onTargetDelete = CLEAR)
    val organizations: XdMutableQuery<XdOrganization> by xdLink0_N(XdOrganization, onTargetDelete = CLEAR)
    val teamProjects: XdMutableQuery<XdProject> by xdLink0_N(XdProject::team)
}
