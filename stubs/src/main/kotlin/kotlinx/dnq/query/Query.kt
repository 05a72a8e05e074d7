// Stand-in for Xodus-DNQ's queries: lazy sequences over the thread's view of the in-memory store.
package kotlinx.dnq.query

import jetbrains.exodus.database.exceptions.RequiredPropertyUndefinedException
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityIterable
import jetbrains.exodus.entitystore.SequenceEntityIterable
import jetbrains.exodus.query.And
import jetbrains.exodus.query.NodeBase
import jetbrains.exodus.query.Or
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.XdModel
import kotlin.reflect.KProperty1

interface XdQuery<out T : XdEntity> {
    val entityIterable: EntityIterable
}

class XdQueryImpl<out T : XdEntity>(private val source: () -> Sequence<Entity>) : XdQuery<T> {
    override val entityIterable: EntityIterable get() = SequenceEntityIterable(source)
}

// A to-many link of one entity; changes keep the opposite side of the link in step.
class XdMutableQuery<T : XdEntity>(private val owner: XdEntity, private val linkName: String, private val opposite: KProperty1<*, *>?) : XdQuery<T> {
    override val entityIterable: EntityIterable get() = owner.entity.getLinks(linkName)
    fun add(entity: T) = XdModel.addLink(owner, linkName, opposite, entity)
    fun remove(entity: T) = XdModel.removeLink(owner, linkName, opposite, entity)
    fun clear() = toList().forEach { remove(it) }
}

fun <T : XdEntity> XdMutableQuery<T>.addAll(entities: Iterable<T>) = entities.forEach { add(it) }

/**
 * This node holds only a ready-made true or false for one entity. In Xodus-DNQ the filter clause
 * is instead turned into a store query.
 */
class XdSearchingNode(val matches: Boolean)

// The receiver of filter clauses: each clause is evaluated on the entity's current values.
object FilteringContext {
    /**
     * Only eq, ne, and and or exist here. Xodus-DNQ's filtering context also has operators such as
     * comparisons, startsWith and isIn.
     */
    infix fun <V> V?.eq(value: V?) = XdSearchingNode(this == value)
    infix fun <V> V?.ne(value: V?) = XdSearchingNode(this != value)
    infix fun XdSearchingNode.and(other: XdSearchingNode) = XdSearchingNode(matches && other.matches)
    infix fun XdSearchingNode.or(other: XdSearchingNode) = XdSearchingNode(matches || other.matches)
}

@Suppress("UNCHECKED_CAST")
fun <T : XdEntity> XdQuery<T>.asSequence(): Sequence<T> = entityIterable.asSequence().map { XdModel.wrap(it) as T }

private fun <T : XdEntity> XdQuery<T>.derive(f: (Sequence<T>) -> Sequence<T>): XdQuery<T> =
    XdQueryImpl { f(asSequence()).map { it.entity } }

fun <T : XdEntity> XdQuery<T>.asIterable(): Iterable<T> = asSequence().asIterable()
fun <T : XdEntity> XdQuery<T>.toList(): List<T> = asSequence().toList()
fun <T : XdEntity> XdQuery<T>.toSet(): Set<T> = asSequence().toSet()
fun <T : XdEntity> XdQuery<T>.first(): T = asSequence().first()
fun <T : XdEntity> XdQuery<T>.firstOrNull(): T? = asSequence().firstOrNull()
fun XdQuery<*>.size(): Int = entityIterable.count()
val XdQuery<*>.isEmpty: Boolean get() = !entityIterable.iterator().hasNext()
val XdQuery<*>.isNotEmpty: Boolean get() = !isEmpty
@JvmName("isEmptyCall") fun XdQuery<*>.isEmpty(): Boolean = isEmpty
@JvmName("isNotEmptyCall") fun XdQuery<*>.isNotEmpty(): Boolean = !isEmpty
operator fun <T : XdEntity> XdQuery<T>.contains(entity: T?): Boolean = entity != null && entityIterable.any { it == entity.entity }

/**
 * The clause runs once for every entity on its current values, so any Kotlin expression works in
 * it and any side effect repeats per entity. Xodus-DNQ does not run the clause per entity: it
 * translates the clause into a store query, so only the filtering context's operators count.
 */
fun <T : XdEntity> XdQuery<T>.filter(clause: FilteringContext.(T) -> XdSearchingNode): XdQuery<T> =
    derive { all -> all.filter { FilteringContext.clause(it).matches } }
fun <T : XdEntity> XdEntityType<T>.filter(clause: FilteringContext.(T) -> XdSearchingNode): XdQuery<T> = all().filter(clause)
/**
 * The node is tested in memory against each entity in turn, not run by the store as a query.
 */
fun <T : XdEntity> XdQuery<T>.query(node: NodeBase): XdQuery<T> = derive { all -> all.filter { node.matches(it.entity) } }
fun <T : XdEntity> XdEntityType<T>.query(node: NodeBase): XdQuery<T> = all().query(node)
fun <T : XdEntity> XdQuery<T>.exclude(entity: T): XdQuery<T> = derive { all -> all.filter { it != entity } }
fun <T : XdEntity> XdQuery<T>.take(n: Int): XdQuery<T> = derive { it.take(n) }
fun <T : XdEntity> XdQuery<T>.drop(n: Int): XdQuery<T> = derive { it.drop(n) }
fun <T : XdEntity> XdQuery<T>.sortedBy(property: KProperty1<T, *>, asc: Boolean = true): XdQuery<T> = derive { all ->
    val order = compareBy<T> { property.get(it) as Comparable<*>? }
    all.sortedWith(if (asc) order else order.reversed())
}

// Query nodes built from property references, evaluated per entity.
private class PropertyNode<T : XdEntity>(private val test: (T) -> Boolean) : NodeBase() {
    @Suppress("UNCHECKED_CAST")
    override fun matches(entity: Entity) = test(XdModel.wrap(entity) as T)
}

// A required property not set yet has no stored value: it compares as null, as in a database query.
infix fun <T : XdEntity, V> KProperty1<T, V>.eq(value: V?): NodeBase =
    PropertyNode<T> { (try { get(it) } catch (e: RequiredPropertyUndefinedException) { null }) == value }
infix fun <T : XdEntity, V : XdEntity> KProperty1<T, XdQuery<V>>.contains(value: V): NodeBase = PropertyNode<T> { value in get(it) }
infix fun NodeBase.and(other: NodeBase): NodeBase = And(this, other)
infix fun NodeBase.or(other: NodeBase): NodeBase = Or(this, other)
