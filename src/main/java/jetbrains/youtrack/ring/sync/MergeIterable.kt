/*
 * Collects the local users or groups that match one Hub entity and tags each with a merge marker
 * before handing them out through an iterator. The base class joins entities found by the Hub
 * entity's own uuid, all marked MERGE, with the first entity found for each alias uuid, marked
 * with that alias's action. Subclasses supply the two uuid lookups for their entity kind, and the
 * companion factories pick the subclass. The guest variant also returns the guest user, and the
 * team variant adds the project's team group from the Hub uuid cache.
 */
package jetbrains.youtrack.ring.sync

import jetbrains.charisma.main.isNotEmpty
import jetbrains.charisma.persistent.hubUuidResolver
import jetbrains.charisma.service.userService
import jetbrains.jetpass.api.IdItem
import jetbrains.jetpass.api.authority.ProjectTeam
import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.api.authority.UserGroup
import jetbrains.youtrack.ring.hubUuid
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.ring.cache.HubUuidCache
import jetbrains.youtrack.ring.impl.HubUuidResolverImpl
import jetbrains.youtrack.spring.runtime.ServiceLocator

import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.toList

import mu.KLogging

/**
 * The type label is used only in log messages through format.
 */
abstract class MergeIterable<T : XdEntity>(private val hubEntity: IdItem, private val type: String) : Iterable<T> {
    companion object : KLogging() {
        fun user(hubUser: User) = UserIterable(hubUser)
        fun guest(hubUser: User) = GuestIterable(hubUser)
        fun group(hubGroup: UserGroup) = GroupIterable(hubGroup)
        fun team(hubTeam: ProjectTeam) = TeamIterable(hubTeam)
    }

    override fun iterator(): Iterator<T> {
        // Union yields a set, so an entity found both by id and by an alias appears once; because
        // aliases are marked after direct matches, such an entity keeps the alias's marker instead
        // of MERGE.
        val linkedByIds = linkedById().union(linkedByAliases()).distinct()
        if (hubEntity.aliases.isNotEmpty()) {
            logger.debug { "Received aliases for ${format(hubEntity)}: ${hubEntity.aliases.map { "${it.id} - ${it.action}" }}" }
            logger.debug { "Resolved local entities for ${format(hubEntity)}: ${linkedByIds.map { "${it.entityId} - ${it.getMergeMarker()}" }}" }
        }
        return linkedByIds.iterator()
    }

    private fun linkedById(): Iterable<T> {
        val matchById = resolveAllByUuid(hubEntity.id)
        // Every entity matched by the Hub entity's own id is marked MERGE.
        matchById.forEach { it.setMergeMarker("MERGE") }
        return matchById
    }

    private fun linkedByAliases(): Iterable<T> {
        // Null aliases give an empty result, and aliases that resolve to no local entity are
        // dropped by mapNotNull.
        return hubEntity.aliases?.mapNotNull { alias ->
            val item = resolvedFirstByUuid(alias.id)
            if (alias.action == null) {
                // The warning is logged even when the alias resolves to nothing.
                logger.warn("Alias ${alias.id} for ${format(hubEntity)} has no action defined. Defaulting to 'MERGE'.")
            }
            item?.also { it.setMergeMarker(alias.action ?: "MERGE") }
        }.orEmpty()
    }

    private fun format(item: IdItem) = "$type [${item.id}]"

    /**
     * Looks up at most one entity per alias uuid.
     */
    protected abstract fun resolvedFirstByUuid(uuid: String): T?

    protected abstract fun resolveAllByUuid(uuid: String): Iterable<T>

    open class UserIterable(hubUser: User) : MergeIterable<XdUser>(hubUser, "User") {
        // Users are resolved through the resolver's uuid-only lookup rather than a query on
        // hubUuid.
        override fun resolvedFirstByUuid(uuid: String) =
          (hubUuidResolver as HubUuidResolverImpl).resolveUserByUuidOnly(uuid)

        override fun resolveAllByUuid(uuid: String): List<XdUser> {
            return XdUser.all().filter {
                it.hubUuid eq uuid
            }.toList()
        }
    }

    class GuestIterable(hubUser: User) : MergeIterable.UserIterable(hubUser) {
        override fun resolveAllByUuid(uuid: String): List<XdUser> {
            // Distinct keeps the guest once if it already matched the uuid.
            return (super.resolveAllByUuid(uuid) + userService.guest).distinct()
        }
    }

    open class GroupIterable(hubGroup: IdItem) :
      MergeIterable<XdUserGroup>(hubGroup, "User Group") {

        override fun resolvedFirstByUuid(uuid: String): XdUserGroup? {
            return XdUserGroup.all().filter {
                it.hubUuid eq uuid
            }.firstOrNull()
        }

        override fun resolveAllByUuid(uuid: String): List<XdUserGroup> {
            return XdUserGroup.all().filter {
                it.hubUuid eq uuid
            }.toList()
        }
    }

    class TeamIterable(private val hubTeam: ProjectTeam) : MergeIterable<XdUserGroup>(hubTeam, "Project Team") {

        override fun resolvedFirstByUuid(uuid: String): XdUserGroup? {
            return XdUserGroup.all().filter { it.hubUuid eq uuid }.firstOrNull()
        }

        override fun resolveAllByUuid(uuid: String): List<XdUserGroup> {
            val xdUserGroup = XdUserGroup.all().filter {
                it.hubUuid eq uuid
            }.toList()
            // The project's team group comes from the cached Hub project, not from a query by
            // uuid.
            val hubUuidCache = ServiceLocator.getBean<HubUuidCache>()
            val hubProject = hubUuidCache.getProject(hubTeam.project.id)
            // A project missing from the cache, or one without a team, adds a null that
            // filterNotNull removes.
            return (xdUserGroup + hubProject?.team).filterNotNull()
        }
    }
}
