// Stand-in for Xodus-DNQ's link policies and aggregation (children) delegates.
package kotlinx.dnq.link

import kotlinx.dnq.XdEntity
import kotlinx.dnq.childLink
import kotlinx.dnq.childrenLink
import kotlin.reflect.KProperty1

// onDelete: what happens to the targets when the owner is deleted (CASCADE deletes them);
// onTargetDelete: what happens to the owner's link when a target is deleted (FAIL stops the flush).
enum class OnDeletePolicy { FAIL, CLEAR, CASCADE }

fun <R : XdEntity, T : XdEntity> xdChildren0_N(opposite: KProperty1<T, R>) = childrenLink<R, T>(false, opposite)
fun <R : XdEntity, T : XdEntity> xdChildren1_N(opposite: KProperty1<T, R>) = childrenLink<R, T>(true, opposite)
fun <R : XdEntity, T : XdEntity> xdChild0_1(opposite: KProperty1<T, R>) = childLink<R, T?>(false, opposite)
fun <R : XdEntity, T : XdEntity> xdChild1(opposite: KProperty1<T, R>) = childLink<R, T>(true, opposite)
