// Stand-in for the host's persistent model: projects, project pins and issues (their reporters).
package jetbrains.youtrack.core.persistent.issue

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.XdOrganization
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEnumEntity
import kotlinx.dnq.XdEnumEntityType
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.enumField
import kotlinx.dnq.link.OnDeletePolicy.CASCADE
import kotlinx.dnq.link.OnDeletePolicy.CLEAR
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.XdQueryImpl
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.filter
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

class XdProjectType(entity: Entity) : XdEnumEntity(entity) {
    companion object : XdEnumEntityType<XdProjectType>() {
        val DEFAULT by enumField()
    }
}

class XdProject(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdProject>() {
        fun findByKey(key: String): XdProject? = all().asSequence().firstOrNull { it.shortName.equals(key, ignoreCase = true) }
    }

    var name by xdRequiredStringProp(unique = true)
    var shortName by xdRequiredStringProp(unique = true)
    var description by xdStringProp()
    var archived by xdBooleanProp()
    var restricted by xdBooleanProp()
    var type: XdProjectType by xdLink1(XdProjectType)
    var leader: XdUser by xdLink1(XdUser)
    var team: XdUserGroup by xdLink1(XdUserGroup::teamProjects)
    var organization: XdOrganization? by xdLink0_1(XdOrganization::projects, onTargetDelete = CLEAR)

    val displayName: String get() = "$name ($shortName)"

    override fun constructor() {
        super.constructor()
        type = XdProjectType.DEFAULT
    }
}

// A user's favourite-project mark.
class XdProjectPin(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdProjectPin>()

    var user: XdUser by xdLink1(XdUser, onTargetDelete = CASCADE)
    var project: XdProject by xdLink1(XdProject, onTargetDelete = CASCADE)
    var pinned by xdBooleanProp()
}

class XdIssue(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdIssue>()

    var reporter: XdUser? by xdLink0_1(XdUser, onTargetDelete = CLEAR)
}

val XdUser.pinnedProjects: XdQuery<XdProject>
    get() = XdQueryImpl {
        XdProjectPin.filter { (it.user eq this@pinnedProjects) and (it.pinned eq true) }.asSequence().map { it.project.entity }
    }
