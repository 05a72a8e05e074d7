// Stand-in for the host's glue between the REST layer and the store: the store provider and the entity delegate.
package jetbrains.charisma.main

import kotlin.properties.ReadOnlyProperty
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdModel
import kotlinx.dnq.store.container.StoreContainer

val gapStoreProvider: StoreContainer get() = TransientStoreContainer

@Suppress("UNCHECKED_CAST")
fun <T : XdEntity> entityDelegate(): ReadOnlyProperty<DatabaseEntity, T> = ReadOnlyProperty { thisRef, _ ->
    XdModel.wrap(thisRef.entity ?: throw IllegalStateException("${thisRef.javaClass.simpleName} has no stored entity")) as T
}
