// Stand-in for Xodus-DNQ's find-or-create helper.
package kotlinx.dnq.creator

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.firstOrNull

fun <T : XdEntity> XdNaturalEntityType<T>.findOrNew(findQuery: XdQuery<T> = all(), init: T.() -> Unit): T =
    findQuery.firstOrNull() ?: new(init)
