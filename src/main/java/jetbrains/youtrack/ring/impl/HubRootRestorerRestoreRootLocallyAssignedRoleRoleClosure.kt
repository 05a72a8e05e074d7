package jetbrains.youtrack.ring.impl

import jetbrains.youtrack.core.persistent.user.XdAssignedRole
import jetbrains.youtrack.core.persistent.user.XdRole
import kotlin.reflect.KMutableProperty1

// Property reference to XdAssignedRole.role
internal object HubRootRestorerRestoreRootLocallyAssignedRoleRoleClosure : KMutableProperty1<XdAssignedRole, XdRole> by XdAssignedRole::role
