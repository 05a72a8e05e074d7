// Stand-in for Xodus-DNQ's transient store: in-memory entities, thread-bound sessions, flush with listeners and constraints.
package jetbrains.exodus.database

import jetbrains.exodus.database.exceptions.EntityRemovedInDatabaseException
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityId
import jetbrains.exodus.entitystore.EntityIterable
import jetbrains.exodus.entitystore.PersistentEntityId
import jetbrains.exodus.entitystore.SequenceEntityIterable
import jetbrains.exodus.entitystore.TransientChangesMultiplexer
import jetbrains.exodus.env.ReadonlyTransactionException
import kotlinx.dnq.XdModel
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.util.TreeSet
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentSkipListSet
import java.util.concurrent.atomic.AtomicLong

interface TransientStoreSession {
    val store: TransientEntityStore
    val isReadonly: Boolean
    fun hasChanges(): Boolean
    fun flush()
    fun revert()
    fun newEntity(entityType: String): TransientEntity
}

interface TransientEntity : Entity {
    val isNew: Boolean
    val isRemoved: Boolean
    fun hasChanges(name: String): Boolean
    fun getRemovedLinks(name: String): EntityIterable
}

// One entity's state: committed snapshots are never changed, sessions change private copies.
internal class EntityData(val type: String, val id: Long) {
    val props = HashMap<String, Comparable<*>>()
    val blobs = HashMap<String, ByteArray>()
    val links = HashMap<String, LinkedHashSet<Long>>()

    fun links(name: String): Set<Long> = links[name] ?: emptySet()

    fun copy() = EntityData(type, id).also { c ->
        c.props.putAll(props); c.blobs.putAll(blobs); links.forEach { (k, v) -> c.links[k] = LinkedHashSet(v) }
    }

    fun differs(old: EntityData, name: String) =
        props[name] != old.props[name] || !blobs[name].contentEquals(old.blobs[name]) || links(name) != old.links(name)

    fun changedNames(old: EntityData): Set<String> =
        (props.keys + old.props.keys + blobs.keys + old.blobs.keys + links.keys + old.links.keys).filterTo(HashSet()) { differs(old, it) }

    // applies the session's change (base -> work) onto this, the latest committed state
    fun merged(base: EntityData, work: EntityData) = copy().also { m ->
        work.changedNames(base).forEach { n ->
            work.props[n]?.let { m.props[n] = it } ?: m.props.remove(n)
            work.blobs[n]?.let { m.blobs[n] = it } ?: m.blobs.remove(n)
            val set = LinkedHashSet(m.links(n))
            set.removeAll(base.links(n) - work.links(n)); set.addAll(work.links(n) - base.links(n))
            if (set.isEmpty()) m.links.remove(n) else m.links[n] = set
        }
    }

    companion object { val EMPTY = EntityData("", -1) }
}

// The changes of a session (or of one flush round): private copies, the committed state they were copied from.
internal class Record {
    internal val working = LinkedHashMap<Long, EntityData>()
    internal val base = HashMap<Long, EntityData>()
    internal val created = LinkedHashSet<Long>()
    internal val deleted = LinkedHashSet<Long>()

    internal fun touches(id: Long) = id in working || id in deleted
    private fun old(id: Long) = base[id] ?: EntityData.EMPTY
    private fun now(id: Long) = if (id in deleted) EntityData.EMPTY else working[id]

    internal fun hasChanges(id: Long, name: String) = now(id)?.differs(old(id), name) ?: false
    internal fun removedLinks(id: Long, name: String): Set<Long> = now(id)?.let { old(id).links(name) - it.links(name) } ?: emptySet()
    internal fun isEmpty() = created.isEmpty() && deleted.isEmpty() &&
        working.all { (id, w) -> base[id]?.let { w.changedNames(it).isEmpty() } ?: false }
}

class TransientEntityStore {
    /**
     * In this stub, committed entities live only in this in-memory map and are lost with the store
     * object. Xodus-DNQ's store, by contrast, commits them to a persistent Xodus entity store.
     */
    internal val committed = ConcurrentHashMap<Long, EntityData>()
    private val byType = ConcurrentHashMap<String, ConcurrentSkipListSet<Long>>()
    private val typeIds = HashMap<String, Int>()
    private val lastId = AtomicLong()
    private val lock = Any()
    private val sessions = ThreadLocal<TransientSessionImpl?>()
    val changesMultiplexer = TransientChangesMultiplexer()

    val threadSession: TransientStoreSession? get() = sessions.get()
    val threadSessionOrThrow: TransientStoreSession
        get() = threadSession ?: throw IllegalStateException("No store session on this thread: use transactional {}")

    private fun beginSession(readonly: Boolean): TransientStoreSession {
        check(sessions.get() == null) { "A store session is already open on this thread" }
        return TransientSessionImpl(this, readonly).also { sessions.set(it) }
    }

    // Joins the thread's session, else opens one, flushes it at the end (reverts on failure) and closes it.
    fun <T> transactional(readonly: Boolean = false, block: (TransientStoreSession) -> T): T {
        sessions.get()?.let { return block(it) }
        val s = beginSession(readonly)
        try {
            return block(s).also { s.flush() }
        } catch (e: Throwable) {
            s.revert()
            throw e
        } finally {
            sessions.remove()
        }
    }

    // Runs the block in a session of its own, setting the thread's session aside meanwhile.
    fun <T> inNewSession(block: (TransientStoreSession) -> T): T {
        val outer = sessions.get()
        sessions.remove()
        try {
            return transactional(false, block)
        } finally {
            sessions.set(outer)
        }
    }

    internal fun entities(types: Collection<String>): EntityIterable =
        SequenceEntityIterable { ids(types).asSequence().mapNotNull { handle(it) } }

    /**
     * Type ids are given out in order of first use and kept only in memory here. Xodus, by
     * contrast, keeps each type's id in the database.
     */
    internal fun typeId(type: String) = synchronized(typeIds) { typeIds.getOrPut(type) { typeIds.size } }
    /**
     * One counter serves every type, so here local ids start at 1 and are unique across types.
     * Xodus keeps a separate id sequence for each entity type, starting at zero.
     */
    internal fun nextId() = lastId.incrementAndGet()
    internal fun session() = sessions.get()
    internal fun view(id: Long): EntityData? = sessions.get().let { if (it != null) it.read(id) else committed[id] }
    internal fun handle(id: Long): TransientEntityImpl? = view(id)?.let { TransientEntityImpl(this, id, it.type) }

    internal fun writable(): TransientSessionImpl {
        val s = sessions.get() ?: throw IllegalStateException("No store session on this thread: use transactional {}")
        if (s.isReadonly) throw ReadonlyTransactionException()
        return s
    }

    // live ids of the given types as this thread sees them, in creation order
    internal fun ids(types: Collection<String>): List<Long> {
        val set = TreeSet<Long>()
        types.forEach { t -> byType[t]?.let { set.addAll(it) } }
        sessions.get()?.rec?.let { r ->
            r.created.filterTo(set) { r.working[it]?.type in types }
            set.removeAll(r.deleted)
        }
        return set.toList()
    }

    internal fun allIds(): List<Long> = ids(byType.keys + (sessions.get()?.rec?.working?.values?.map { it.type } ?: emptyList()))

    internal fun commit(session: TransientSessionImpl, r: Record) = synchronized(lock) {
        XdModel.validate(session, r)
        r.deleted.forEach { id -> committed.remove(id)?.let { byType[it.type]?.remove(id) } }
        r.working.forEach { (id, w) ->
            when {
                id in r.deleted -> {}
                id in r.created -> {
                    committed[id] = w.copy()
                    byType.computeIfAbsent(w.type) { ConcurrentSkipListSet() }.add(id)
                }
                else -> committed[id]?.let { latest -> committed[id] = latest.merged(r.base.getValue(id), w) }
            }
        }
    }
}

internal class TransientSessionImpl(override val store: TransientEntityStore, override val isReadonly: Boolean) : TransientStoreSession {
    var rec = Record()
    var round: Record? = null

    fun read(id: Long): EntityData? = if (id in rec.deleted) null else rec.working[id] ?: store.committed[id]

    fun write(id: Long, type: String): EntityData {
        if (isReadonly) throw ReadonlyTransactionException()
        if (id in rec.deleted) throw EntityRemovedInDatabaseException(type, "$id")
        rec.working[id]?.let { return it }
        val c = store.committed[id] ?: throw EntityRemovedInDatabaseException(type, "$id")
        rec.base[id] = c
        return c.copy().also { rec.working[id] = it }
    }

    fun markDeleted(id: Long, type: String) {
        write(id, type)
        if (rec.created.remove(id)) rec.working.remove(id) else rec.deleted.add(id)
    }

    override fun newEntity(entityType: String): TransientEntity {
        if (isReadonly) throw ReadonlyTransactionException()
        val id = store.nextId()
        rec.working[id] = EntityData(entityType, id)
        rec.created.add(id)
        return TransientEntityImpl(store, id, entityType)
    }

    override fun hasChanges() = !rec.isEmpty()
    override fun revert() { rec = Record() }

    // Each round: *BeforeConstraints listeners (an exception stops the flush), constraints check and commit,
    // then *Sync listeners (all run; the first exception is rethrown); changes they make form the next round.
    override fun flush() {
        var rounds = 0
        while (hasChanges()) {
            check(++rounds <= 20) { "Entity listeners keep changing the store" }
            val r = rec
            XdModel.removeOrphans(this, r)
            val events = events(r)
            events.forEach { fire(it, r, true) }
            store.commit(this, r)
            rec = Record()
            round = r
            var error: Throwable? = null
            try {
                events.forEach { e -> try { fire(e, r, false) } catch (t: Throwable) { error = error ?: t } }
            } finally {
                round = null
            }
            error?.let { throw it }
        }
        rec = Record()
    }

    private class Event(val kind: Char, val id: Long, val type: String)

    private fun events(r: Record) = buildList {
        r.created.forEach { add(Event('A', it, r.working.getValue(it).type)) }
        r.working.forEach { (id, w) ->
            if (id !in r.created && id !in r.deleted && w.changedNames(r.base.getValue(id)).isNotEmpty()) add(Event('U', id, w.type))
        }
        r.deleted.forEach { add(Event('R', it, r.base.getValue(it).type)) }
    }

    private fun fire(e: Event, r: Record, before: Boolean) {
        val listeners = store.changesMultiplexer.listenersOf(XdModel.hierarchy(e.type))
        if (listeners.isEmpty()) return
        val current = TransientEntityImpl(store, e.id, e.type)
        val old = OldEntity(store, e.id, e.type, r)
        listeners.forEach {
            when (e.kind) {
                'A' -> if (before) it.addedSyncBeforeConstraints(current) else it.addedSync(current)
                'U' -> if (before) it.updatedSyncBeforeConstraints(old, current) else it.updatedSync(old, current)
                else -> if (before) it.removedSyncBeforeConstraints(old) else it.removedSync(old)
            }
        }
    }
}

// A handle on an entity: reads and writes go through the thread's session (committed state without one).
internal open class TransientEntityImpl(val store: TransientEntityStore, val localId: Long, override val type: String) : TransientEntity {
    protected open fun data(): EntityData? = store.view(localId)
    private fun live() = data() ?: throw EntityRemovedInDatabaseException(type, toIdString())
    protected open fun w(): EntityData = store.writable().write(localId, type)
    protected open fun record(): Record? = store.session()?.let { s -> if (s.rec.touches(localId)) s.rec else s.round }
    private fun idOf(e: Entity) = (e as TransientEntityImpl).localId
    private fun iterable(ids: Collection<Long>) = SequenceEntityIterable { ids.toList().asSequence().mapNotNull { store.handle(it) } }

    override val id: EntityId get() = PersistentEntityId(store.typeId(type), localId)
    override fun toIdString() = id.toString()
    override fun getProperty(propertyName: String) = live().props[propertyName]
    override fun setProperty(propertyName: String, value: Comparable<*>) =
        (live().props[propertyName] != value).also { if (it) w().props[propertyName] = value }
    override fun deleteProperty(propertyName: String) =
        (live().props[propertyName] != null).also { if (it) w().props.remove(propertyName) }
    override fun getPropertyNames() = live().props.keys.toList()
    override fun getBlob(blobName: String): InputStream? = live().blobs[blobName]?.let { ByteArrayInputStream(it) }
    override fun setBlob(blobName: String, blob: InputStream) { w().blobs[blobName] = blob.readBytes() }
    override fun getBlobString(blobName: String) = live().blobs[blobName]?.toString(Charsets.UTF_8)
    override fun setBlobString(blobName: String, blobString: String) {
        val bytes = blobString.toByteArray()
        if (!live().blobs[blobName].contentEquals(bytes)) w().blobs[blobName] = bytes
    }
    override fun deleteBlob(blobName: String) = (live().blobs[blobName] != null).also { if (it) w().blobs.remove(blobName) }
    override fun getLink(linkName: String): Entity? = live().links(linkName).firstNotNullOfOrNull { store.handle(it) }
    override fun getLinks(linkName: String): EntityIterable = iterable(live().links(linkName))
    override fun getLinkNames() = live().links.keys.toList()

    override fun setLink(linkName: String, target: Entity?): Boolean {
        val now = live().links(linkName)
        val t = target?.let { idOf(it) }
        if (if (t == null) now.isEmpty() else now == setOf(t)) return false
        if (t == null) w().links.remove(linkName) else w().links[linkName] = linkedSetOf(t)
        return true
    }

    override fun addLink(linkName: String, target: Entity): Boolean {
        val t = idOf(target)
        if (t in live().links(linkName)) return false
        w().links.getOrPut(linkName) { LinkedHashSet() }.add(t)
        return true
    }

    override fun deleteLink(linkName: String, target: Entity): Boolean {
        val t = idOf(target)
        if (t !in live().links(linkName)) return false
        val d = w()
        d.links[linkName]?.let { if (it.remove(t) && it.isEmpty()) d.links.remove(linkName) }
        return true
    }

    override fun deleteLinks(linkName: String) { if (live().links(linkName).isNotEmpty()) w().links.remove(linkName) }

    override fun delete(): Boolean {
        if (data() == null) return false
        XdModel.delete(this)
        return true
    }

    override val isNew get() = store.session()?.rec?.created?.contains(localId) ?: false
    override val isRemoved get() = store.view(localId) == null
    override fun hasChanges(name: String) = store.session()?.let { s ->
        s.rec.hasChanges(localId, name) || s.round?.hasChanges(localId, name) == true
    } ?: false
    override fun getRemovedLinks(name: String) = iterable(record()?.removedLinks(localId, name) ?: emptySet())

    override fun equals(other: Any?) = other is TransientEntityImpl && other.localId == localId && other.store === store
    override fun hashCode() = localId.hashCode()
    override fun toString() = "$type[${toIdString()}]"
}

// The state of an entity before the changes of a flush round, as the listeners see it.
internal class OldEntity(store: TransientEntityStore, localId: Long, type: String, private val r: Record) :
    TransientEntityImpl(store, localId, type) {
    override fun data() = r.base[localId]
    override fun w(): EntityData = throw UnsupportedOperationException("Old values of $type are read-only")
    override fun record() = r
    override fun hasChanges(name: String) = r.hasChanges(localId, name)
    override fun delete(): Boolean = throw UnsupportedOperationException("Old values of $type are read-only")
}
