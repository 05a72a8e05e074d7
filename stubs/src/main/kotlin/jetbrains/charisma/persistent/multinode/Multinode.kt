// Stand-in for the host's multi-node support: whether this node is the primary one (writes replicate from it).
package jetbrains.charisma.persistent.multinode

fun isPrimary(): Boolean = !java.lang.Boolean.getBoolean("jetbrains.youtrack.secondaryNode")
