// Stand-in for the host's REST framework (gap): entity and resource contracts, posted JSON and access answers.
package jetbrains.gap.resource

import com.fasterxml.jackson.databind.ObjectMapper
import javax.ws.rs.ForbiddenException

interface Entity {
    val id: String
    fun isAccessible(): Boolean = true
}

interface Resource<T>

internal class JsonEntity(override val id: String, val fields: Map<String, Any?>) : Entity

val defaultSecurityFilter: (Entity) -> Boolean = { it.isAccessible() }

private val mapper = ObjectMapper()

@Suppress("UNCHECKED_CAST")
internal fun readFields(body: String?): Map<String, Any?> =
    if (body.isNullOrBlank()) emptyMap() else mapper.readValue(body, Map::class.java) as Map<String, Any?>

internal fun assertAllowed(allowed: Boolean) {
    if (!allowed) throw ForbiddenException()
}
