// Stand-in for Xodus-DNQ's property and link delegates (xdStringProp, xdLink1, xdParent, ...) over entity fields.
package kotlinx.dnq

import jetbrains.exodus.database.exceptions.RequiredPropertyUndefinedException
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.XdMutableQuery
import org.joda.time.DateTime
import java.io.InputStream
import kotlin.properties.ReadOnlyProperty
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty
import kotlin.reflect.KProperty1

enum class Storage { PROPERTY, BLOB, BLOB_STRING }

class XdProp<R : XdEntity, V>(
    private val dbName: String?, private val required: Boolean, private val unique: Boolean,
    private val storage: Storage, private val fromDb: (Any?) -> V, private val toDb: (V) -> Any?
) : ReadWriteProperty<R, V> {
    /**
     * This delegate, like the link delegates below, records its field's metadata under the
     * concrete entity type at one of two points. For member properties it does so when a wrapper
     * is built. For extension properties, where thisRef is null, it waits until the field is first
     * read or written. Flush checks and delete policies see only what was recorded this way,
     * whereas Xodus-DNQ takes them from the declared model at start-up.
     */
    operator fun provideDelegate(thisRef: Any?, property: KProperty<*>) = apply { if (thisRef is XdEntity) name(thisRef, property) }
    private fun name(e: XdEntity, p: KProperty<*>) = XdModel.prop(e, p, dbName, required, unique)

    override fun getValue(thisRef: R, property: KProperty<*>): V {
        val name = name(thisRef, property)
        val e = thisRef.entity
        val raw = when (storage) {
            Storage.PROPERTY -> e.getProperty(name)
            Storage.BLOB -> e.getBlob(name)
            Storage.BLOB_STRING -> e.getBlobString(name)
        }
        if (raw == null && required) throw RequiredPropertyUndefinedException(e.type, name)
        return fromDb(raw)
    }

    override fun setValue(thisRef: R, property: KProperty<*>, value: V) {
        val name = name(thisRef, property)
        val e = thisRef.entity
        when (val v = toDb(value)) {
            null -> if (storage == Storage.PROPERTY) e.deleteProperty(name) else e.deleteBlob(name)
            is InputStream -> e.setBlob(name, v)
            else -> if (storage == Storage.BLOB_STRING) e.setBlobString(name, v as String) else e.setProperty(name, v as Comparable<*>)
        }
    }
}

private fun <R : XdEntity, V> prop(dbName: String?, required: Boolean = false, unique: Boolean = false, toDb: (V) -> Any? = { it }, fromDb: (Any?) -> V) =
    XdProp<R, V>(dbName, required, unique, Storage.PROPERTY, fromDb, toDb)

@Suppress("UNCHECKED_CAST")
private fun <V> cast(): (Any?) -> V = { it as V }

private fun trim(trimmed: Boolean, s: String?) = if (trimmed) s?.trim() else s

fun <R : XdEntity> xdStringProp(dbName: String? = null, trimmed: Boolean = false, unique: Boolean = false) =
    prop<R, String?>(dbName, unique = unique, toDb = { trim(trimmed, it) }, fromDb = cast())
fun <R : XdEntity> xdRequiredStringProp(unique: Boolean = false, trimmed: Boolean = false, dbName: String? = null) =
    prop<R, String>(dbName, true, unique, { trim(trimmed, it) }, cast())
fun <R : XdEntity> xdBooleanProp(dbName: String? = null) = prop<R, Boolean>(dbName, toDb = { if (it) true else null }) { it == true }
fun <R : XdEntity> xdNullableBooleanProp(dbName: String? = null) = prop<R, Boolean?>(dbName, fromDb = cast())
fun <R : XdEntity> xdIntProp(dbName: String? = null) = prop<R, Int>(dbName) { it as Int? ?: 0 }
fun <R : XdEntity> xdRequiredIntProp(unique: Boolean = false, dbName: String? = null) = prop<R, Int>(dbName, true, unique, fromDb = cast())
fun <R : XdEntity> xdNullableIntProp(dbName: String? = null) = prop<R, Int?>(dbName, fromDb = cast())
fun <R : XdEntity> xdLongProp(dbName: String? = null) = prop<R, Long>(dbName) { it as Long? ?: 0L }
fun <R : XdEntity> xdRequiredLongProp(unique: Boolean = false, dbName: String? = null) = prop<R, Long>(dbName, true, unique, fromDb = cast())
fun <R : XdEntity> xdNullableLongProp(dbName: String? = null) = prop<R, Long?>(dbName, fromDb = cast())
fun <R : XdEntity> xdDateTimeProp(dbName: String? = null) =
    prop<R, DateTime?>(dbName, toDb = { it?.millis }) { (it as Long?)?.let(::DateTime) }
fun <R : XdEntity> xdRequiredDateTimeProp(unique: Boolean = false, dbName: String? = null) =
    prop<R, DateTime>(dbName, true, unique, { it.millis }) { DateTime(it as Long) }
fun <R : XdEntity> xdBlobStringProp(dbName: String? = null) = XdProp<R, String?>(dbName, false, false, Storage.BLOB_STRING, cast(), { it })
fun <R : XdEntity> xdNullableBlobProp(dbName: String? = null) = XdProp<R, InputStream?>(dbName, false, false, Storage.BLOB, cast(), { it })
fun <R : XdEntity> xdBlobProp(dbName: String? = null) = XdProp<R, InputStream>(dbName, true, false, Storage.BLOB, cast(), { it })

class XdToOneLink<R : XdEntity, T : XdEntity?>(private val spec: LinkSpec) : ReadWriteProperty<R, T> {
    operator fun provideDelegate(thisRef: Any?, property: KProperty<*>) = apply { if (thisRef is XdEntity) XdModel.link(thisRef, property, spec) }

    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: R, property: KProperty<*>): T {
        val name = XdModel.link(thisRef, property, spec)
        val target = thisRef.entity.getLink(name)
        if (target == null && spec.required) throw RequiredPropertyUndefinedException(thisRef.entity.type, name)
        return target?.let { XdModel.wrap(it) } as T
    }

    override fun setValue(thisRef: R, property: KProperty<*>, value: T) =
        XdModel.setLink(thisRef, XdModel.link(thisRef, property, spec), spec.opposite, value)
}

class XdToManyLink<R : XdEntity, T : XdEntity>(private val spec: LinkSpec) : ReadOnlyProperty<R, XdMutableQuery<T>> {
    operator fun provideDelegate(thisRef: Any?, property: KProperty<*>) = apply { if (thisRef is XdEntity) XdModel.link(thisRef, property, spec) }
    override fun getValue(thisRef: R, property: KProperty<*>) = XdMutableQuery<T>(thisRef, XdModel.link(thisRef, property, spec), spec.opposite)
}

private val FAIL = OnDeletePolicy.FAIL
private fun <R : XdEntity, T : XdEntity?> one(required: Boolean, onDelete: OnDeletePolicy, onTargetDelete: OnDeletePolicy, opposite: KProperty1<*, *>? = null) =
    XdToOneLink<R, T>(LinkSpec(false, required, onDelete, onTargetDelete, opposite))
private fun <R : XdEntity, T : XdEntity> many(required: Boolean, onDelete: OnDeletePolicy, onTargetDelete: OnDeletePolicy, opposite: KProperty1<*, *>? = null) =
    XdToManyLink<R, T>(LinkSpec(true, required, onDelete, onTargetDelete, opposite))

/**
 * This stub does not use entityType, here or in the xdLink1, xdLink0_N and xdLink1_N overloads. A
 * target is wrapped by its stored type and no target type is recorded, whereas in Xodus-DNQ
 * entityType declares the link's target type in the model.
 */
fun <R : XdEntity, T : XdEntity> xdLink0_1(entityType: XdEntityType<T>, onDelete: OnDeletePolicy = FAIL, onTargetDelete: OnDeletePolicy = FAIL) =
    one<R, T?>(false, onDelete, onTargetDelete)
@JvmName("xdLink0_1ToOne")
fun <R : XdEntity, T : XdEntity> xdLink0_1(opposite: KProperty1<T, R?>, onDelete: OnDeletePolicy = FAIL, onTargetDelete: OnDeletePolicy = FAIL) =
    one<R, T?>(false, onDelete, onTargetDelete, opposite)
@JvmName("xdLink0_1ToMany")
fun <R : XdEntity, T : XdEntity> xdLink0_1(opposite: KProperty1<T, XdMutableQuery<R>>, onDelete: OnDeletePolicy = FAIL, onTargetDelete: OnDeletePolicy = FAIL) =
    one<R, T?>(false, onDelete, onTargetDelete, opposite)

fun <R : XdEntity, T : XdEntity> xdLink1(entityType: XdEntityType<T>, onDelete: OnDeletePolicy = FAIL, onTargetDelete: OnDeletePolicy = FAIL) =
    one<R, T>(true, onDelete, onTargetDelete)
@JvmName("xdLink1ToOne")
fun <R : XdEntity, T : XdEntity> xdLink1(opposite: KProperty1<T, R?>, onDelete: OnDeletePolicy = FAIL, onTargetDelete: OnDeletePolicy = FAIL) =
    one<R, T>(true, onDelete, onTargetDelete, opposite)
@JvmName("xdLink1ToMany")
fun <R : XdEntity, T : XdEntity> xdLink1(opposite: KProperty1<T, XdMutableQuery<R>>, onDelete: OnDeletePolicy = FAIL, onTargetDelete: OnDeletePolicy = FAIL) =
    one<R, T>(true, onDelete, onTargetDelete, opposite)

fun <R : XdEntity, T : XdEntity> xdLink0_N(entityType: XdEntityType<T>, onDelete: OnDeletePolicy = FAIL, onTargetDelete: OnDeletePolicy = FAIL) =
    many<R, T>(false, onDelete, onTargetDelete)
@JvmName("xdLink0_NToOne")
fun <R : XdEntity, T : XdEntity> xdLink0_N(opposite: KProperty1<T, R?>, onDelete: OnDeletePolicy = FAIL, onTargetDelete: OnDeletePolicy = FAIL) =
    many<R, T>(false, onDelete, onTargetDelete, opposite)
@JvmName("xdLink0_NToMany")
fun <R : XdEntity, T : XdEntity> xdLink0_N(opposite: KProperty1<T, XdMutableQuery<R>>, onDelete: OnDeletePolicy = FAIL, onTargetDelete: OnDeletePolicy = FAIL) =
    many<R, T>(false, onDelete, onTargetDelete, opposite)

fun <R : XdEntity, T : XdEntity> xdLink1_N(entityType: XdEntityType<T>, onDelete: OnDeletePolicy = FAIL, onTargetDelete: OnDeletePolicy = FAIL) =
    many<R, T>(true, onDelete, onTargetDelete)
@JvmName("xdLink1_NToMany")
fun <R : XdEntity, T : XdEntity> xdLink1_N(opposite: KProperty1<T, XdMutableQuery<R>>, onDelete: OnDeletePolicy = FAIL, onTargetDelete: OnDeletePolicy = FAIL) =
    many<R, T>(true, onDelete, onTargetDelete, opposite)

// The child side of an aggregation: required, deleted with its parent.
fun <R : XdEntity, P : XdEntity> xdParent(opposite: KProperty1<P, XdMutableQuery<R>>) =
    one<R, P>(true, FAIL, OnDeletePolicy.CASCADE, opposite)
@JvmName("xdParentToOne")
fun <R : XdEntity, P : XdEntity> xdParent(opposite: KProperty1<P, R?>) =
    one<R, P>(true, FAIL, OnDeletePolicy.CASCADE, opposite)

internal fun <R : XdEntity, T : XdEntity?> childLink(required: Boolean, opposite: KProperty1<*, *>) =
    one<R, T>(required, OnDeletePolicy.CASCADE, OnDeletePolicy.CLEAR, opposite)
internal fun <R : XdEntity, T : XdEntity> childrenLink(required: Boolean, opposite: KProperty1<*, *>) =
    many<R, T>(required, OnDeletePolicy.CASCADE, OnDeletePolicy.CLEAR, opposite)
