// Stand-in for the host's store session functions: thread-bound sessions of the in-memory store.
package jetbrains.youtrack.core

import jetbrains.exodus.database.TransientEntityStore
import jetbrains.exodus.database.TransientStoreSession
import kotlinx.dnq.store.container.StaticStoreContainer
import kotlinx.dnq.store.container.StoreContainer

object TransientStoreContainer : StoreContainer {
    override val store: TransientEntityStore get() = StaticStoreContainer.store
}

// Joins the thread's session, or opens one that is flushed at the end (reverted on an exception).
fun <T> transactional(block: (TransientStoreSession) -> T): T = TransientStoreContainer.store.transactional(false, block)

// As transactional, but any write in a session it opens throws ReadonlyTransactionException.
fun <T> transactionalReadonly(block: (TransientStoreSession) -> T): T = TransientStoreContainer.store.transactional(true, block)

fun flush() = TransientStoreContainer.store.threadSessionOrThrow.flush()

fun revert() = TransientStoreContainer.store.threadSessionOrThrow.revert()
