// Stand-in for the host's REST layer over the store (gaprest): a stored entity as the REST entity made for its type.
package jetbrains.youtrack.gaprest.db.util

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import kotlinx.dnq.XdEntityType
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider
import org.springframework.core.type.filter.AssignableTypeFilter
import kotlin.reflect.KClass
import kotlin.reflect.full.companionObjectInstance
import kotlin.reflect.full.createInstance
import kotlin.reflect.full.memberProperties

// REST entity classes by the entity type of the Xd class their `xdEntity` declares.
@Suppress("UNCHECKED_CAST")
private val restTypes: Map<String, KClass<out DatabaseEntity>> by lazy {
    ClassPathScanningCandidateComponentProvider(false)
        .apply { addIncludeFilter(AssignableTypeFilter(DatabaseEntity::class.java)) }
        .findCandidateComponents("jetbrains")
        .map { Class.forName(it.beanClassName).kotlin as KClass<out DatabaseEntity> }
        .mapNotNull { rest ->
            val xdClass = rest.memberProperties.first { it.name == "xdEntity" }.returnType.classifier as? KClass<*>
            (xdClass?.companionObjectInstance as? XdEntityType<*>)?.let { it.entityType to rest }
        }.toMap()
}

fun Entity.toKt(): DatabaseEntity {
    val rest = restTypes[type] ?: throw IllegalArgumentException("No REST entity for entity type $type")
    return rest.createInstance().also { it.entity = this }
}
