// Stand-in for the host's persistent model: the icon of a user group.
package jetbrains.youtrack.persistent

import jetbrains.youtrack.core.persistent.XdPersistentFile
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import kotlinx.dnq.link.OnDeletePolicy.CASCADE
import kotlinx.dnq.xdLink0_1

var XdUserGroup.icon: XdPersistentFile? by xdLink0_1(XdPersistentFile, onDelete = CASCADE)

@JvmName("groupIcon")
fun XdUserGroup.getIcon(): XdPersistentFile? = icon
