package jetbrains.youtrack.ring.impl

import jetbrains.youtrack.core.persistent.user.XdAccessScope
import jetbrains.youtrack.core.persistent.user.XdAssignedRole
import kotlin.reflect.KMutableProperty1

// Property reference to XdAssignedRole.scope
internal object HubRootRestorerRestoreRootLocallyAssignedRoleScopeClosure : KMutableProperty1<XdAssignedRole, XdAccessScope> by XdAssignedRole::scope
