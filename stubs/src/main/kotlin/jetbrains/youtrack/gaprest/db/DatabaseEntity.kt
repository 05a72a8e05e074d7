// Stand-in for the host's REST layer over the store (gaprest): a REST entity whose delegates read its stored entity.
package jetbrains.youtrack.gaprest.db

import jetbrains.gap.resource.JsonEntity
import jetbrains.gap.resource.assertAllowed
import jetbrains.gap.resource.metadata.DelegateProvider
import jetbrains.gap.resource.readFields
import kotlinx.dnq.XdEntity
import jetbrains.exodus.entitystore.Entity as StoredEntity

abstract class DatabaseEntity : DelegateProvider<DatabaseEntity>() {
    var entity: StoredEntity? = null

    abstract val xdEntity: XdEntity

    override val id: String get() = xdEntity.entity.toIdString()

    override fun loadProperty(name: String): Any? = xdEntity.entity.getProperty(name)

    override fun storeProperty(name: String, value: Any?) {
        if (value == null) xdEntity.entity.deleteProperty(name) else xdEntity.entity.setProperty(name, value as Comparable<*>)
    }

    open fun canUpdate(): Boolean = isAccessible()

    internal fun read(): Map<String, Any?> = also { assertAllowed(isAccessible()) }.toJson()

    internal fun update(body: String?): Map<String, Any?> {
        assertAllowed(canUpdate())
        updateFrom(JsonEntity(id, readFields(body)))
        return toJson()
    }
}
