// Stand-in for Xodus-DNQ's store containers: every entity type lives in the one in-memory store.
package kotlinx.dnq.store.container

import jetbrains.exodus.database.TransientEntityStore

interface StoreContainer {
    val store: TransientEntityStore
}

object StaticStoreContainer : StoreContainer {
    override val store = TransientEntityStore()
}
