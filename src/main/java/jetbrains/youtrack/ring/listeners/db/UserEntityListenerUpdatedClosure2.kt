/*
 * A one-argument property reference whose get casts the receiver to XdUser, so any other type
 * throws, and returns that user's groups query.
 */
package jetbrains.youtrack.ring.listeners.db

import jetbrains.youtrack.core.persistent.user.XdUser
import kotlin.jvm.internal.PropertyReference1Impl

// Property reference to XdUser::groups
internal object UserEntityListenerUpdatedClosure2 : PropertyReference1Impl(
    XdUser::class.java, "groups", "getGroups()Lkotlinx/dnq/query/XdMutableQuery;", 0
) {
    override fun get(receiver: Any?): Any? = (receiver as XdUser).groups
}
