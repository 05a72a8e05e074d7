// Stand-in for the host's persistent model: user custom-field bundles (groups, individual and aggregated users).
package jetbrains.charisma.customfields.persistence.fields

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy.CLEAR
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_N

class XdUsersBundle(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdUsersBundle>()

    val groups: XdMutableQuery<XdUserGroup> by xdLink0_N(XdUserGroup, onTargetDelete = CLEAR)
    val individuals: XdMutableQuery<XdUser> by xdLink0_N(XdUser, onTargetDelete = CLEAR)
    val aggregatedUsers: XdMutableQuery<XdUser> by xdLink0_N(XdUser, onTargetDelete = CLEAR)
    var containsAllUsersGroup by xdBooleanProp()
}
