// Stand-in for Xodus-DNQ's change-tracking helpers, answered from the session's change record.
package kotlinx.dnq.util

import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.database.exceptions.RequiredPropertyUndefinedException
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdModel
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.XdQueryImpl
import kotlin.reflect.KProperty1

fun <R : XdEntity> R.hasChanges(property: KProperty1<R, *>): Boolean =
    (entity as TransientEntity).hasChanges(XdModel.dbName(property))

fun <R : XdEntity, T : XdEntity> R.getRemovedLinks(property: KProperty1<R, XdMutableQuery<T>>): XdQuery<T> =
    XdQueryImpl { (entity as TransientEntity).getRemovedLinks(property.name).asSequence() }

fun <R : XdEntity, T> R.getSafe(property: KProperty1<R, T>): T? =
    try { property.get(this) } catch (e: RequiredPropertyUndefinedException) { null }
