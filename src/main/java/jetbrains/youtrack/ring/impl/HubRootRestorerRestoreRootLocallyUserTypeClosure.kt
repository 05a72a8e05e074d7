package jetbrains.youtrack.ring.impl

import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserType
import kotlin.reflect.KMutableProperty1

// Property reference to XdUser.type
internal object HubRootRestorerRestoreRootLocallyUserTypeClosure : KMutableProperty1<XdUser, XdUserType> by XdUser::type
