// Stand-in for Xodus' entity store API: entities, ids, iterables and the change multiplexer of the in-memory store.
package jetbrains.exodus.entitystore

import java.io.InputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

interface EntityId {
    val typeId: Int
    val localId: Long
}

data class PersistentEntityId(override val typeId: Int, override val localId: Long) : EntityId {
    override fun toString() = "$typeId-$localId"
}

/**
 * Only an Iterable in this stub, whereas the EntityIterable of Xodus also offers counting and set
 * operations such as size(), union, intersect and minus.
 */
interface EntityIterable : Iterable<Entity>

class SequenceEntityIterable(private val source: () -> Sequence<Entity>) : EntityIterable {
    override fun iterator() = source().iterator()
}

interface Entity {
    val type: String
    val id: EntityId
    fun toIdString(): String
    fun getProperty(propertyName: String): Comparable<*>?
    fun setProperty(propertyName: String, value: Comparable<*>): Boolean
    fun deleteProperty(propertyName: String): Boolean
    fun getPropertyNames(): List<String>
    fun getBlob(blobName: String): InputStream?
    fun setBlob(blobName: String, blob: InputStream)
    fun getBlobString(blobName: String): String?
    fun setBlobString(blobName: String, blobString: String)
    fun deleteBlob(blobName: String): Boolean
    fun getLink(linkName: String): Entity?
    fun getLinks(linkName: String): EntityIterable
    fun setLink(linkName: String, target: Entity?): Boolean
    fun addLink(linkName: String, target: Entity): Boolean
    fun deleteLink(linkName: String, target: Entity): Boolean
    fun deleteLinks(linkName: String)
    fun getLinkNames(): List<String>
    fun delete(): Boolean
}

// Receives the changes of one flush per entity; `old` reads the values before the change.
interface IEntityListener {
    fun addedSyncBeforeConstraints(added: Entity) {}
    fun updatedSyncBeforeConstraints(old: Entity, current: Entity) {}
    fun removedSyncBeforeConstraints(removed: Entity) {}
    fun addedSync(added: Entity) {}
    fun updatedSync(old: Entity, current: Entity) {}
    fun removedSync(removed: Entity) {}
}

class TransientChangesMultiplexer {
    private val listeners = ConcurrentHashMap<String, CopyOnWriteArrayList<IEntityListener>>()

    fun addListener(entityType: String, listener: IEntityListener) {
        listeners.computeIfAbsent(entityType) { CopyOnWriteArrayList() }.add(listener)
    }

    fun listenersOf(entityTypes: List<String>): List<IEntityListener> = entityTypes.flatMap { listeners[it].orEmpty() }
}
