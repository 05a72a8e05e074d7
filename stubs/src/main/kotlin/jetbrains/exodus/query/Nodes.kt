// Stand-in for Xodus' query tree: nodes evaluated against each entity of a query.
package jetbrains.exodus.query

import jetbrains.exodus.entitystore.Entity

abstract class NodeBase {
    abstract fun matches(entity: Entity): Boolean
}

class PropertyEqual(val name: String, val value: Comparable<*>?) : NodeBase() {
    override fun matches(entity: Entity) = entity.getProperty(name) == value
}

class And(val left: NodeBase, val right: NodeBase) : NodeBase() {
    override fun matches(entity: Entity) = left.matches(entity) && right.matches(entity)
}

class Or(val left: NodeBase, val right: NodeBase) : NodeBase() {
    override fun matches(entity: Entity) = left.matches(entity) || right.matches(entity)
}
