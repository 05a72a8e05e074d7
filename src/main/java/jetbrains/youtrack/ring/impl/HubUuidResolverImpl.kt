/*
 * Maps Hub identifiers for projects, users, groups, organizations and roles to local persistent
 * entities. Most resolvers first look for a local entity whose HUB_ID property equals the
 * identifier. When Hub integration is enabled and nothing matched, they fetch the remote object
 * from the Hub API and retry the local lookup with each of its alias ids. Users and groups then
 * fall back to RingUserResolver or RingGroup, while projects and organizations stop after the
 * aliases.
 */
package jetbrains.youtrack.ring.impl

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.PropertyEqual
import jetbrains.jetpass.client.Filter
import jetbrains.youtrack.api.ring.HubUuidResolver
import jetbrains.youtrack.config.ringConfig
import jetbrains.youtrack.core.persistent.XdOrganization
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdRole
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.ring.HUB_ID
import jetbrains.youtrack.ring.client.hubClient
import jetbrains.youtrack.ring.client.ringApi
import jetbrains.youtrack.ring.hubUuid
import jetbrains.youtrack.ring.sync.RingGroup
import jetbrains.youtrack.ring.sync.RingUserResolver
import jetbrains.youtrack.spring.runtime.ServiceLocator

import kotlinx.dnq.query.asIterable
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query

import mu.KLogging

import org.springframework.stereotype.Service

@Service("hubUuidResolver")
class HubUuidResolverImpl : HubUuidResolver {

  companion object : KLogging()

  /**
   * Returns null when neither the identifier nor, with Hub enabled, any alias of the Hub resource
   * matches a local project.
   */
  fun resolveProjectByResourceUuid(hubResourceUuid: String): XdProject? {
    var project = resolveProjectByUuidOnly(hubResourceUuid)

    if (ringConfig.isEnabled && project == null) {
      val hubResource = ringApi.resourceDAO[hubResourceUuid]

      if (hubResource != null) {
        // Every alias is checked without stopping early, so if several aliases match, the last one
        // in alias order wins.
        hubResource.aliases.forEach {
          val locatedByAlias = resolveProjectByUuidOnly(it.id)
          if (locatedByAlias != null) {
            project = locatedByAlias
          }
        }
      }
    }

    return project
  }

  private fun resolveProjectByUuidOnly(uuid: String): XdProject? =
      XdProject.query(PropertyEqual(HUB_ID, uuid)).firstOrNull()

  override fun resolveUserByAuthHeader(header: String?): HubUuidResolver.ResolvedUser? = transactional {
    (ServiceLocator.getBean<RingUserResolver>()).resolveByAuthHeader(header)
  }

  fun findUsersByVcsUsername(name: String): List<XdUser> {
    if (ringConfig.isEnabled) {
      try {
        // Asks Hub for users whose VCS user name matches. Any failure, including a Hub user
        // without an id, is logged and yields an empty list.
        val userFilter = Filter().apply { query("vcsUserName: {$name}") }
        val hubUsers = hubClient.accountsClient.userClient.getUserPage(userFilter, null).users
        // Hub users that resolveUser cannot map to a local user are dropped rather than returned
        // as nulls.
        return hubUsers.mapNotNull { resolveUser(it.id!!) }
      } catch (e: Exception) {
        logger.warn("Failed to resolve Hub user by VCS user name $name", e)
      }
    }
    return emptyList()
  }

  /**
   * A null identifier returns null at once; with Hub disabled, only the direct local match is
   * tried.
   */
  override fun resolveUser(hubUuid: String?): XdUser? {

    if (hubUuid == null) {
      return null
    }

    var user = resolveUserByUuidOnly(hubUuid)

    if (ringConfig.isEnabled) {

      if (user == null) {
        val hubUser = ringApi.userDAO[hubUuid]
        if (hubUser != null) {
          hubUser.aliases.forEach {
            val localUserByAlias = resolveUserByUuidOnly(it.id)
            if (localUserByAlias != null) {
              user = localUserByAlias
            }
          }
        }
      }

      // As a last step, RingUserResolver resolves the Hub identifier itself when neither direct
      // nor alias matching found a local user.
      if (user == null) {
        user = ServiceLocator.getBean<RingUserResolver>().resolve(hubUuid)
      }
    }

    return user
  }

  fun resolveGroup(hubUuid: String): XdUserGroup? {

    var group = resolveUserGroupByUuidOnly(hubUuid)

    if (ringConfig.isEnabled) {

      if (group == null) {
        val hubGroup = ringApi.userGroupDAO[hubUuid]
        if (hubGroup != null) {
          hubGroup.aliases.forEach {
            val localUserGroupByAlias = resolveUserGroupByUuidOnly(it.id)
            if (localUserGroupByAlias != null) {
              group = localUserGroupByAlias
            }
          }
        }
      }

      if (group == null) {
        // When no local group matches, RingGroup resolves the identifier and syncs the group, and
        // its result is returned.
        group = RingGroup(hubUuid).resolveAndSync()
      }
    }

    return group
  }

  fun resolveOrganization(hubUuid: String): XdOrganization? {

    var organization =
      resolveOrganizationByUuidOnly(hubUuid)

    if (ringConfig.isEnabled) {

      if (organization == null) {
        val hubOrganization = ringApi.organizationDAO[hubUuid]
        if (hubOrganization != null) {
          hubOrganization.aliases.forEach {
            val localOrganizationByAlias = resolveOrganizationByUuidOnly(it.id)
            if (localOrganizationByAlias != null) {
              organization = localOrganizationByAlias
            }
          }
        }
      }
    }

    return organization
  }

  /**
   * Scans all roles comparing hubUuid instead of querying HUB_ID, and throws
   * NoSuchElementException when no role matches. Aliases and the Hub setting play no part here.
   */
  fun resolveRole(hubUuid: String): Entity =
      XdRole.all().asIterable().first { hubUuid == it.hubUuid }.entity

  private fun resolveUserGroupByUuidOnly(uuid: String): XdUserGroup? =
      XdUserGroup.query(PropertyEqual(HUB_ID, uuid)).firstOrNull()

  fun resolveUserByUuidOnly(uuid: String): XdUser? =
      XdUser.query(PropertyEqual(HUB_ID, uuid)).firstOrNull()

  fun resolveOrganizationByUuidOnly(uuid: String): XdOrganization? =
      XdOrganization.query(PropertyEqual(HUB_ID, uuid)).firstOrNull()

}
