// Stand-in for the host's REST layer over the store (gaprest): a root list of stored entities with `{id}` elements.
package jetbrains.youtrack.gaprest.db.resource

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.SequenceGetter
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.util.toKt
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.store.container.StoreContainer
import javax.ws.rs.GET
import javax.ws.rs.POST
import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType.APPLICATION_JSON

abstract class XodusRootEntitySequenceResource<T : XdEntity>(
    @Suppress("UNUSED_PARAMETER") storeProvider: StoreContainer,
    private val entityType: XdEntityType<T>,
    private val securityFilter: (Entity) -> Boolean
) : SequenceGetter<DatabaseEntity> {
    override fun getAll(): Sequence<DatabaseEntity> =
        entityType.all().entityIterable.asSequence().map { it.toKt() }.filter(securityFilter)

    override fun getElementResource(element: DatabaseEntity): Any = Element(element)

    protected open fun assertUpdateAccess() {}

    inner class Element(private val element: DatabaseEntity) {
        @GET
        @Produces(APPLICATION_JSON)
        fun get(): Any = element.read()

        @POST
        @Produces(APPLICATION_JSON)
        fun update(body: String?): Any {
            assertUpdateAccess()
            return element.update(body)
        }
    }
}
