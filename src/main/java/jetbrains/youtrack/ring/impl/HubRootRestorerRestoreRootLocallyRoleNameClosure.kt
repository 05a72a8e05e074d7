package jetbrains.youtrack.ring.impl

import jetbrains.youtrack.core.persistent.user.XdRole
import kotlin.reflect.KMutableProperty1

// Property reference to XdRole.name
internal object HubRootRestorerRestoreRootLocallyRoleNameClosure : KMutableProperty1<XdRole, String> by XdRole::name
