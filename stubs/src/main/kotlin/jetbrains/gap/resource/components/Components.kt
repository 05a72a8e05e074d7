// Stand-in for the host's REST framework (gap): GET of an element or a list, `{id}` elements and POST updates.
package jetbrains.gap.resource.components

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Resource
import jetbrains.gap.resource.assertAllowed
import jetbrains.gap.resource.metadata.DelegateProvider
import jetbrains.gap.resource.metadata.toJson
import jetbrains.gap.resource.readFields
import javax.ws.rs.DefaultValue
import javax.ws.rs.GET
import javax.ws.rs.NotFoundException
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.QueryParam
import javax.ws.rs.core.MediaType.APPLICATION_JSON
import kotlin.reflect.KClass

interface EntityGetter<T : Any> : Resource<T> {
    fun getBaseType(): KClass<T>

    fun doGet(): T

    @GET
    @Produces(APPLICATION_JSON)
    fun get(): Any? = doGet().also { assertAllowed((it as? Entity)?.isAccessible() != false) }.let(::toJson)
}

interface EntityUpdater<T : Any> : EntityGetter<T> {
    fun doApply(entity: T): T = entity

    @POST
    @Produces(APPLICATION_JSON)
    fun update(body: String?): Any? {
        val entity = doGet()
        (entity as? DelegateProvider<*>)?.applyFields(readFields(body))
        return toJson(doApply(entity))
    }
}

interface SequenceGetter<T : Any> : Resource<T> {
    fun getAll(): Sequence<T>

    fun getElementResource(element: T): Any

    @GET
    @Produces(APPLICATION_JSON)
    fun list(@QueryParam("\$skip") @DefaultValue("0") skip: Int, @QueryParam("\$top") @DefaultValue("-1") top: Int): List<Any?> =
        getAll().filter { (it as? Entity)?.isAccessible() != false }.drop(skip)
            .let { if (top >= 0) it.take(top) else it }.map(::toJson).toList()

    @Path("{id}")
    fun element(@PathParam("id") id: String): Any =
        getElementResource(getAll().firstOrNull { (it as? Entity)?.id == id } ?: throw NotFoundException())
}
