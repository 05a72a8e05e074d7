// Stand-in for the host's REST framework (gap): entities described by property delegates, read and written as JSON.
package jetbrains.gap.resource.metadata

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.JsonEntity
import kotlin.reflect.KClass
import kotlin.reflect.KMutableProperty
import kotlin.reflect.KProperty

class PropertyMetaData(val name: String, val type: KClass<*>?)

abstract class DelegateProvider<T> : Entity {
    private val delegates = LinkedHashMap<String, Pair<KProperty<*>, PropertyDelegate<Any?, Any?>>>()
    private val values = HashMap<String, Any?>()

    internal open fun loadProperty(name: String): Any? = values[name]

    internal open fun storeProperty(name: String, value: Any?) {
        values[name] = value
    }

    @Suppress("UNCHECKED_CAST")
    internal fun register(property: KProperty<*>, delegate: PropertyDelegate<*, *>) {
        delegates[property.name] = property to delegate as PropertyDelegate<Any?, Any?>
    }

    internal fun toJson(): Map<String, Any?> = linkedMapOf<String, Any?>("id" to id, "\$type" to javaClass.simpleName) +
            delegates.mapValues { (_, d) -> d.second.getValue(this, d.first) }

    internal fun applyFields(fields: Map<String, Any?>) {
        for ((name, value) in fields) {
            val (property, delegate) = delegates[name] ?: continue
            if (property is KMutableProperty<*> && delegate.isWritable) delegate.setValue(this, property, delegate.convert(value))
        }
    }

    open fun updateFrom(that: Entity) {
        if (that is JsonEntity) applyFields(that.fields)
    }
}

open class PropertyDelegate<R, T>(val meta: PropertyMetaData) {
    open val isWritable: Boolean get() = true

    @Suppress("UNCHECKED_CAST")
    open operator fun getValue(thisRef: R, property: KProperty<*>): T =
        convert((thisRef as DelegateProvider<*>).loadProperty(meta.name.ifEmpty { property.name })) as T

    open operator fun setValue(thisRef: R, property: KProperty<*>, value: T) =
        (thisRef as DelegateProvider<*>).storeProperty(meta.name.ifEmpty { property.name }, value)

    operator fun provideDelegate(thisRef: R, property: KProperty<*>): PropertyDelegate<R, T> =
        apply { (thisRef as? DelegateProvider<*>)?.register(property, this) }

    internal fun convert(value: Any?): Any? = when {
        value == null -> null
        meta.type == String::class -> value.toString()
        meta.type == Long::class -> (value as? Number)?.toLong() ?: value.toString().toLong()
        meta.type == Boolean::class -> value == true || value.toString() == "true"
        else -> value
    }
}

fun string(): PropertyDelegate<Any?, String?> = PropertyDelegate(PropertyMetaData("", String::class))

fun long(): PropertyDelegate<Any?, Long?> = PropertyDelegate(PropertyMetaData("", Long::class))

fun boolean(): PropertyDelegate<Any?, Boolean?> = PropertyDelegate(PropertyMetaData("", Boolean::class))

fun <T> readOnlyDelegate(getter: () -> T): PropertyDelegate<Any?, T> =
    object : PropertyDelegate<Any?, T>(PropertyMetaData("", null)) {
        override val isWritable get() = false
        override fun getValue(thisRef: Any?, property: KProperty<*>): T = getter()
    }

internal fun toJson(value: Any?): Any? = if (value is DelegateProvider<*>) value.toJson() else value
