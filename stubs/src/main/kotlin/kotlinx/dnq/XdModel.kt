// Stand-in for Xodus-DNQ's meta-model: entity types, field metadata, link upkeep, delete policies and flush constraints.
package kotlinx.dnq

import jetbrains.exodus.database.Record
import jetbrains.exodus.database.TransientEntityImpl
import jetbrains.exodus.database.TransientSessionImpl
import jetbrains.exodus.database.exceptions.ConstraintsValidationException
import jetbrains.exodus.database.exceptions.DataIntegrityViolationException
import jetbrains.exodus.database.exceptions.RequiredPropertyUndefinedException
import jetbrains.exodus.database.exceptions.UniqueIndexViolationException
import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.XdQuery
import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KProperty
import kotlin.reflect.KProperty1

class PropSpec(val required: Boolean, val unique: Boolean)

class LinkSpec(
    val many: Boolean, val required: Boolean,
    val onDelete: OnDeletePolicy, val onTargetDelete: OnDeletePolicy, val opposite: KProperty1<*, *>?
)

class TypeMeta {
    val props = ConcurrentHashMap<String, PropSpec>()
    val links = ConcurrentHashMap<String, LinkSpec>()
}

internal val Entity.localId get() = (this as TransientEntityImpl).localId

object XdModel {
    private val types = ConcurrentHashMap<String, XdEntityType<*>>()
    private val metas = ConcurrentHashMap<String, TypeMeta>()
    private val dbNames = ConcurrentHashMap<String, String>()

    fun register(type: XdEntityType<*>) { types[type.entityType] = type }
    operator fun get(entityType: String): XdEntityType<*>? = types[entityType]
    fun wrap(entity: Entity): XdEntity =
        (types[entity.type] ?: throw IllegalStateException("Unknown entity type ${entity.type}")).instantiate(entity)

    // the type and its ancestors
    fun hierarchy(entityType: String): List<String> {
        val out = mutableListOf(entityType)
        var t = types[entityType]?.parent
        while (t != null) { out += t.entityType; t = t.parent }
        return out
    }

    // the type and its known descendants
    fun family(entityType: String): Set<String> = types.keys.filterTo(hashSetOf(entityType)) { entityType in hierarchy(it) }

    fun meta(entityType: String): TypeMeta = metas.computeIfAbsent(entityType) { TypeMeta() }
    internal fun dbName(property: KProperty<*>) = dbNames[property.name] ?: property.name

    internal fun prop(e: XdEntity, p: KProperty<*>, dbName: String?, required: Boolean, unique: Boolean): String {
        val name = dbName ?: p.name
        if (dbName != null) dbNames.putIfAbsent(p.name, dbName)
        meta(e.entity.type).props.computeIfAbsent(name) { PropSpec(required, unique) }
        return name
    }

    internal fun link(e: XdEntity, p: KProperty<*>, spec: LinkSpec): String =
        p.name.also { meta(e.entity.type).links.putIfAbsent(it, spec) }

    private fun isToMany(target: XdEntity, opposite: KProperty1<*, *>): Boolean =
        metas[target.entity.type]?.links?.get(opposite.name)?.many
            ?: runCatching { @Suppress("UNCHECKED_CAST") ((opposite as KProperty1<Any, Any?>).get(target) is XdQuery<*>) }.getOrDefault(false)

    internal fun addLink(src: XdEntity, name: String, opposite: KProperty1<*, *>?, target: XdEntity) {
        if (!src.entity.addLink(name, target.entity) || opposite == null) return
        if (isToMany(target, opposite)) {
            target.entity.addLink(opposite.name, src.entity)
        } else {
            target.entity.getLink(opposite.name)?.takeIf { it != src.entity }?.deleteLink(name, target.entity)
            target.entity.setLink(opposite.name, src.entity)
        }
    }

    internal fun removeLink(src: XdEntity, name: String, opposite: KProperty1<*, *>?, target: XdEntity) {
        if (src.entity.deleteLink(name, target.entity) && opposite != null) target.entity.deleteLink(opposite.name, src.entity)
    }

    internal fun setLink(src: XdEntity, name: String, opposite: KProperty1<*, *>?, target: XdEntity?) {
        val old = src.entity.getLink(name)
        if (old == target?.entity) return
        if (old != null) removeLink(src, name, opposite, wrap(old))
        if (target != null) addLink(src, name, opposite, target)
    }

    // Deletes in the thread's session, applying the link policies of both sides.
    internal fun delete(e: TransientEntityImpl) {
        val s = e.store.writable()
        val data = s.read(e.localId) ?: return
        s.markDeleted(e.localId, e.type)
        val own = metas[e.type]?.links
        data.links.forEach { (name, targets) ->
            val spec = own?.get(name)
            targets.toList().forEach { t ->
                val target = e.store.handle(t) ?: return@forEach
                spec?.opposite?.let {
                    target.deleteLink(it.name, e)
                    if (metas[target.type]?.links?.get(it.name)?.onTargetDelete == OnDeletePolicy.CASCADE) delete(target)
                }
                if (spec?.onDelete == OnDeletePolicy.CASCADE) delete(target)
            }
        }
        e.store.allIds().forEach { id ->
            val source = s.read(id) ?: return@forEach
            source.links.filterValues { e.localId in it }.keys.toList().forEach { name ->
                val handle = e.store.handle(id) ?: return@forEach
                // An incoming link whose policy is not recorded yet falls to the else branch and
                // is cleared, as with CLEAR. Xodus-DNQ would apply the policy declared in its
                // model.
                when (metas[source.type]?.links?.get(name)?.onTargetDelete) {
                    OnDeletePolicy.CASCADE -> delete(handle)
                    OnDeletePolicy.FAIL -> {}
                    else -> handle.deleteLink(name, e)
                }
            }
        }
    }

    // Aggregation children that lost their parent in the session are deleted, as Xodus-DNQ removes orphans on flush.
    internal fun removeOrphans(s: TransientSessionImpl, r: Record) = r.working.filter { (id, d) ->
        val parents = metas[d.type]?.links?.filterValues { !it.many && it.required && it.onTargetDelete == OnDeletePolicy.CASCADE && it.opposite != null }?.keys
        id !in r.deleted && !parents.isNullOrEmpty() && parents.all { d.links(it).isEmpty() } && parents.any { r.base[id]?.links(it)?.isNotEmpty() == true }
    }.values.toList().forEach { delete(TransientEntityImpl(s.store, it.id, it.type)) }

    // Required fields, unique fields and composite indices of the changed entities; no links to removed entities.
    internal fun validate(s: TransientSessionImpl, r: Record) {
        val errors = ArrayList<DataIntegrityViolationException>()
        r.working.forEach { (id, d) ->
            if (id in r.deleted || r.base[id]?.let { d.changedNames(it).isEmpty() } == true) return@forEach
            // The required, unique and required-link rules are checked only for fields a delegate
            // has recorded under this concrete type, so a field never touched in this JVM goes
            // unchecked. Xodus-DNQ checks every field of the declared model.
            val meta = metas[d.type]
            meta?.props?.forEach { (name, p) ->
                val value: Any? = d.props[name] ?: d.blobs[name]
                if (p.required && value == null) errors += RequiredPropertyUndefinedException(d.type, name)
                if (p.unique && value != null && s.store.ids(listOf(d.type)).any { it != id && s.read(it)?.props?.get(name) == value }) {
                    errors += UniqueIndexViolationException(d.type, name, value)
                }
            }
            meta?.links?.forEach { (name, l) -> if (l.required && d.links(name).isEmpty()) errors += RequiredPropertyUndefinedException(d.type, name) }
            d.links.forEach { (name, targets) ->
                if (targets.any { s.read(it) == null }) errors += DataIntegrityViolationException("${d.type}.$name refers to a removed entity")
            }
            compositeIndexErrors(s, id, d.type)?.let { errors += it }
        }
        if (r.deleted.isNotEmpty()) s.store.allIds().forEach { id ->
            val d = s.read(id) ?: return@forEach
            d.links.forEach { (name, targets) ->
                if (targets.any { it in r.deleted }) errors += DataIntegrityViolationException("${d.type}.$name still refers to a deleted entity")
            }
        }
        if (errors.isNotEmpty()) throw ConstraintsValidationException(errors.distinctBy { it.message })
    }

    @Suppress("UNCHECKED_CAST")
    private fun compositeIndexErrors(s: TransientSessionImpl, id: Long, type: String): DataIntegrityViolationException? {
        val indices = (types[type] as? XdNaturalEntityType<XdEntity>)?.compositeIndices ?: return null
        fun key(i: Long, index: List<KProperty1<XdEntity, *>>) =
            runCatching { index.map { it.get(wrap(s.store.handle(i)!!)) } }.getOrNull()
        indices.forEach { index ->
            val own = key(id, index) ?: return@forEach
            if (s.store.ids(listOf(type)).any { it != id && key(it, index) == own }) {
                return UniqueIndexViolationException(type, index.joinToString { it.name }, own)
            }
        }
        return null
    }
}
