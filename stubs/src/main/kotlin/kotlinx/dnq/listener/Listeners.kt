// Stand-in for Xodus-DNQ's typed entity listeners, registered on the store's changes multiplexer.
package kotlinx.dnq.listener

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.IEntityListener
import jetbrains.exodus.entitystore.TransientChangesMultiplexer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType

/**
 * Xodus-DNQ's listener also offers asynchronous callbacks such as addedAsync, which run after the
 * transaction, but this stub has only the synchronous ones, so code that overrides the
 * asynchronous callbacks does not compile against it.
 */
interface XdEntityListener<in T : XdEntity> {
    fun addedSyncBeforeConstraints(added: T) {}
    fun updatedSyncBeforeConstraints(old: T, current: T) {}
    fun removedSyncBeforeConstraints(removed: T) {}
    fun addedSync(added: T) {}
    fun updatedSync(old: T, current: T) {}
    fun removedSync(removed: T) {}
}

fun <T : XdEntity> TransientChangesMultiplexer.addListener(type: XdEntityType<T>, listener: XdEntityListener<T>) =
    addListener(type.entityType, object : IEntityListener {
        override fun addedSyncBeforeConstraints(added: Entity) = listener.addedSyncBeforeConstraints(type.wrap(added))
        override fun updatedSyncBeforeConstraints(old: Entity, current: Entity) = listener.updatedSyncBeforeConstraints(type.wrap(old), type.wrap(current))
        override fun removedSyncBeforeConstraints(removed: Entity) = listener.removedSyncBeforeConstraints(type.wrap(removed))
        override fun addedSync(added: Entity) = listener.addedSync(type.wrap(added))
        override fun updatedSync(old: Entity, current: Entity) = listener.updatedSync(type.wrap(old), type.wrap(current))
        override fun removedSync(removed: Entity) = listener.removedSync(type.wrap(removed))
    })
