// Stand-in for Xodus-DNQ's entity wrappers and entity types (natural, enum, singleton) over the in-memory store.
package kotlinx.dnq

import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityId
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.XdQueryImpl
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.store.container.StaticStoreContainer
import kotlinx.dnq.store.container.StoreContainer
import java.lang.reflect.Constructor
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Modifier
import java.lang.reflect.ParameterizedType
import java.util.concurrent.ConcurrentHashMap
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty1

abstract class XdEntity(val entity: Entity) {
    val entityId: EntityId get() = entity.id
    val xdId: String get() = entity.toIdString()
    val isNew: Boolean get() = (entity as TransientEntity).isNew
    val isRemoved: Boolean get() = (entity as TransientEntity).isRemoved

    open fun constructor() {}
    open fun delete() { entity.delete() }

    override fun equals(other: Any?) = other is XdEntity && other.entity == entity
    override fun hashCode() = entity.hashCode()
    override fun toString() = entity.toString()
}

abstract class XdEntityType<out T : XdEntity>(entityType: String?, val storeContainer: StoreContainer) {
    @Suppress("UNCHECKED_CAST")
    val entityClass: Class<out XdEntity> = run {
        var c: Class<*> = javaClass
        while (c != Any::class.java) {
            val arg = (c.genericSuperclass as? ParameterizedType)?.actualTypeArguments?.firstOrNull()
            if (arg is Class<*> && XdEntity::class.java.isAssignableFrom(arg)) return@run arg as Class<out XdEntity>
            c = c.superclass
        }
        javaClass.enclosingClass as Class<out XdEntity>
    }
    val entityType: String = entityType ?: entityClass.simpleName.removePrefix("Xd")
    val store get() = storeContainer.store

    // the entity type of the nearest entity superclass that has one
    internal val parent: XdEntityType<*>? by lazy {
        var c: Class<*>? = entityClass.superclass
        while (c != null && c != XdEntity::class.java) {
            c.declaredFields.firstOrNull { Modifier.isStatic(it.modifiers) && XdEntityType::class.java.isAssignableFrom(it.type) }
                ?.let { f -> f.isAccessible = true; return@lazy f.get(null) as XdEntityType<*> }
            c = c.superclass
        }
        null
    }

    private val constructor: Constructor<out XdEntity> by lazy {
        entityClass.getDeclaredConstructor(Entity::class.java).apply { isAccessible = true }
    }

    internal fun instantiate(entity: Entity): XdEntity = try {
        constructor.newInstance(entity)
    } catch (e: InvocationTargetException) {
        throw e.targetException
    }

    /**
     * This stub registers each entity type with XdModel when the type object is constructed,
     * whereas in Xodus-DNQ a type's constructor does not register it: types are registered through
     * XdModel, by listing them or by scanning the classpath.
     */
    init {
        XdModel.register(this)
    }

    fun all(): XdQuery<T> = XdQueryImpl { store.entities(XdModel.family(entityType)).asSequence() }

    @Suppress("UNCHECKED_CAST")
    fun wrap(entity: Entity): T = XdModel.wrap(entity) as T
}

abstract class XdNaturalEntityType<T : XdEntity>(entityType: String? = null, storeContainer: StoreContainer = StaticStoreContainer) :
    XdEntityType<T>(entityType, storeContainer) {
    open val compositeIndices: List<List<KProperty1<T, *>>> get() = emptyList()

    fun new(init: T.() -> Unit = {}): T =
        wrap(store.writable().newEntity(entityType)).apply { constructor(); init() }
}

const val ENUM_CONST_NAME_FIELD = "__ENUM_CONST_NAME__"

open class XdEnumEntity(entity: Entity) : XdEntity(entity) {
    val name: String get() = entity.getProperty(ENUM_CONST_NAME_FIELD) as String
}

abstract class XdEnumEntityType<T : XdEnumEntity>(entityType: String? = null, storeContainer: StoreContainer = StaticStoreContainer) :
    XdNaturalEntityType<T>(entityType, storeContainer) {
    private val ids = ConcurrentHashMap<String, Long>()

    // finds the enum entity of that name, or creates it (in a session of its own) on first use
    internal fun value(name: String, init: T.() -> Unit): T {
        ids[name]?.let { id -> store.handle(id)?.let { return wrap(it) } }
        return synchronized(this) {
            all().asSequence().firstOrNull { it.name == name }
                ?: store.inNewSession { new { entity.setProperty(ENUM_CONST_NAME_FIELD, name); init() } }
        }.also { ids[name] = it.entity.localId }
    }
}

fun <T : XdEnumEntity> XdEnumEntityType<T>.enumField(init: T.() -> Unit = {}): ReadOnlyProperty<XdEnumEntityType<T>, T> =
    ReadOnlyProperty { thisRef, property -> thisRef.value(property.name, init) }

abstract class XdSingletonEntityType<T : XdEntity>(entityType: String? = null, storeContainer: StoreContainer = StaticStoreContainer) :
    XdNaturalEntityType<T>(entityType, storeContainer) {
    @Volatile
    private var id: Long? = null

    open fun T.initSingleton() {}

    fun get(): T {
        id?.let { store.handle(it)?.let { e -> return wrap(e) } }
        return synchronized(this) {
            all().firstOrNull() ?: store.inNewSession { new { initSingleton() } }
        }.also { id = it.entity.localId }
    }
}
