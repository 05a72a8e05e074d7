// Stand-in for the host's REST layer (gaprest): a singleton stored entity under GET/POST, and the thread's store.
package jetbrains.youtrack.gaprest

import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.database.TransientEntityStore
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import javax.ws.rs.GET
import javax.ws.rs.POST
import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType.APPLICATION_JSON
import kotlin.reflect.KClass
import kotlin.reflect.full.createInstance

val transientEntityStore: TransientEntityStore get() = TransientStoreContainer.store

abstract class YouTrackSingletonResource<T : DatabaseEntity>(private val type: KClass<T>) {
    abstract fun getValue(): TransientEntity

    private fun value(): T = type.createInstance().also { it.entity = getValue() }

    @GET
    @Produces(APPLICATION_JSON)
    fun get(): Any = value().read()

    @POST
    @Produces(APPLICATION_JSON)
    fun update(body: String?): Any = value().update(body)
}
