// Stand-in for the host's persistent model: roles, their permissions and their assignments in scopes.
package jetbrains.youtrack.core.persistent.user

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.XdOrganization
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.security.DefaultRole
import jetbrains.youtrack.core.security.Permission
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.XdSingletonEntityType
import kotlinx.dnq.creator.findOrNew
import kotlinx.dnq.link.OnDeletePolicy.CASCADE
import kotlinx.dnq.query.filter
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdParent
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

class XdRole(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdRole>()

    var name by xdRequiredStringProp(unique = true)
    var description by xdStringProp()
    private var permissionNames by xdStringProp()

    // kept as the sorted, comma-separated permission names
    var permissions: Set<Permission>
        get() = permissionNames?.split(',')?.toSet().orEmpty().let { names -> Permission.values().filter { it.name in names }.toSet() }
        set(value) { permissionNames = value.map { it.name }.sorted().joinToString(",").ifEmpty { null } }

    val isReporter: Boolean get() = name == DefaultRole.REPORTER.roleName

    fun addPermission(permission: Permission) { permissions = permissions + permission }
    fun removePermission(permission: Permission) { permissions = permissions - permission }
}

abstract class XdAccessScope(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdAccessScope>()

    abstract val debugDescription: String
}

class XdGlobalScope(entity: Entity) : XdAccessScope(entity) {
    companion object : XdSingletonEntityType<XdGlobalScope>()

    override val debugDescription: String get() = "global"
}

class XdProjectScope(entity: Entity) : XdAccessScope(entity) {
    companion object : XdNaturalEntityType<XdProjectScope>() {
        fun getOrCreate(project: XdProject): XdProjectScope = findOrNew(filter { it.project eq project }) { this.project = project }
    }

    var project: XdProject? by xdLink0_1(XdProject, onTargetDelete = CASCADE)
    override val debugDescription: String get() = "project ${project?.shortName}"
}

class XdOrganizationScope(entity: Entity) : XdAccessScope(entity) {
    companion object : XdNaturalEntityType<XdOrganizationScope>() {
        fun getOrCreate(organization: XdOrganization): XdOrganizationScope =
            findOrNew(filter { it.organization eq organization }) { this.organization = organization }
    }

    var organization: XdOrganization by xdLink1(XdOrganization, onTargetDelete = CASCADE)
    override val debugDescription: String get() = "organization ${organization.name}"
}

// A role granted to a user or a group in a scope.
class XdAssignedRole(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdAssignedRole>()

    var holder: XdAuthorityHolder by xdParent(XdAuthorityHolder::grantedRoles)
    var role: XdRole by xdLink1(XdRole, onTargetDelete = CASCADE)
    var scope: XdAccessScope by xdLink1(XdAccessScope, onTargetDelete = CASCADE)
}
