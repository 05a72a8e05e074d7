/*
 * Checks that YouTrack's local permissions, roles, projects, user groups, project teams, users and
 * assigned roles each point to an item Hub still knows, and writes each mismatch to the persistent
 * log, usually with a quick-fix record attached. run() calls the validators in a fixed order
 * inside one audit activity, and each validator opens its own transaction. A typical validator
 * loads every Hub id and alias id into a set through preloadHubUuids or collectIds, then keeps the
 * local entities whose hubUuid is not in that set. A null hubUuid is reported as "not exported"
 * and a non-null but unknown one as "invalid mapping". Most validators also overwrite the shared
 * status field so progress can be shown while the job runs.
 */
package jetbrains.youtrack.ring.maintenance

import jetbrains.jetpass.api.IdItem
import jetbrains.jetpass.client.Filter
import jetbrains.jetpass.client.accounts.Partial
import jetbrains.youtrack.config.ringConfig
import jetbrains.youtrack.core.annotations.LocalScoped
import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdAssignedRole
import jetbrains.youtrack.core.persistent.user.XdRole
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.ring.client.hubClient
import jetbrains.youtrack.ring.hubUuid
import jetbrains.youtrack.ring.hubUuidNotNull
import jetbrains.youtrack.ring.impl.hubServiceUuid
import jetbrains.youtrack.ring.isTeam
import jetbrains.youtrack.ring.persistence.persistentLog
import jetbrains.youtrack.ring.persistence.quickfix.XdEmptyHubProjectQuickFix
import jetbrains.youtrack.ring.persistence.quickfix.XdGroupMappingQuickFix
import jetbrains.youtrack.ring.persistence.quickfix.XdProjectMappingQuickFix
import jetbrains.youtrack.ring.persistence.quickfix.XdResourceLocationQuickFix
import jetbrains.youtrack.ring.persistence.quickfix.XdRoleMappingQuickFix
import jetbrains.youtrack.ring.persistence.quickfix.XdUnknownResourceQuickFix
import jetbrains.youtrack.ring.persistence.quickfix.XdUserMappingQuickFix
import jetbrains.youtrack.ring.persistence.quickfix.XdUserRoleMappingQuickFix
import jetbrains.youtrack.ring.persistence.ringSettings
import jetbrains.youtrack.ring.ringAuditLog
import kotlinx.dnq.query.drop
import kotlinx.dnq.query.take
import kotlinx.dnq.query.toList
import org.springframework.stereotype.Component

@LocalScoped
@Component
class HubMappingValidationJob : HubIntegrationJob("hub-mapping-validation") {
    override val ordinal = 2
    override val uiName: String get() = localizer.localizedMsg("HubMappingValidationJob.Run_diagnostics")

    override val uiDescription: String
        get() = localizer.localizedMsg("HubMappingValidationJob.Detect_broken_or_missing_links_between_YouTrack_and_Hub_data")

    /**
     * When Hub integration is disabled, only an error is logged and no validator runs. An
     * exception from any validator skips the validators after it, is logged, and is rethrown. The
     * finally block still sets status to the completion text, so status reads completed after a
     * failure too.
     */
    override fun run() {
        ringAuditLog.withActivity(name) {
            persistentLog.info("Hub mapping validation job started")
            try {
                if (ringConfig.isEnabled) {
                    validatePermissions()
                    validateRoles()
                    validateProjects()
                    validateOrganizations()
                    validateGroups()
                    validateTeams()
                    validateUsers()
                    validateUserRoles()
                } else {
                    persistentLog.error("Can't validate Hub mappings: No connection to Hub")
                }
            } catch (e: Exception) {
                persistentLog.error("Hub mapping validation job failed: ${e.message}")
                throw e
            } finally {
                status = "Hub mapping validation job completed"
                persistentLog.info(status)
            }
        }
    }

    /**
     * Users missing from Hub are broken unless they are service or system users. A null hubUuid is
     * never in the string set, so users that were never exported also land in the broken list.
     */
    private fun validateUsers() = transactional {
        status = "Validating Hub user mapping..."
        val client = hubClient.accountsClient.userClient
        // Only the id and alias ids are requested, which is all collectIds reads from each Hub
        // user.
        val partial = Partial.user(Partial.User.ID, Partial.User.ALIASES(Partial.Alias.ID))
        val hubUsers = preloadHubUuids(HubMappingValidationJobValidateUsersHubUsersClosure(client, partial))

        // Local users are checked in batches of 500
        val brokenUsers = ArrayList<XdUser>()
        var processed = 0
        // The first batch is read before the loop, and the loop ends on the first empty batch.
        // With 1,200 users, batches at offsets 0, 500 and 1000 hold 500, 500 and 200 users, and
        // the empty read at offset 1500 stops the loop. With no users, the body runs once on an
        // empty batch and then stops.
        var userBatch = XdUser.all().take(500).toList()
        do {
            brokenUsers.addAll(userBatch.filter { it.hubUuid !in hubUsers && !it.isService && !it.isSystem })
            processed += 500
            userBatch = XdUser.all().drop(processed).take(500).toList()
        } while (userBatch.isNotEmpty())

        if (brokenUsers.isEmpty()) {
            persistentLog.info("All users have valid mappings in Hub")
        } else {
            for (user in brokenUsers) {
                val message = if (user.hubUuid == null) "User ${user.login} is not exported to hub" else "User ${user.login} has invalid Hub mapping"
                persistentLog.error(message, XdUserMappingQuickFix.new(user))
            }
        }
    }


    /**
     * Project teams are skipped here and checked in validateTeams. A plain group counts as mapped
     * if its hubUuid matches the id or alias of either a Hub user group or a Hub project team.
     */
    private fun validateGroups() {
        transactional {
            status = "Validating Hub user group mapping..."
            val ugClient = hubClient.accountsClient.userGroupClient
            val teamClient = hubClient.accountsClient.projectTeamClient
            val partial = Partial.userGroup(Partial.UserGroup.ID, Partial.UserGroup.ALIASES(Partial.Alias.ID))
            val hubGroups = preloadHubUuids(HubMappingValidationJobValidateGroupsHubGroupsClosure(ugClient, partial))
            val hubTeams = preloadHubUuids(HubMappingValidationJobValidateGroupsHubTeamsClosure(teamClient))

            val brokenGroups = XdUserGroup.all().toList().filter {
                !it.isTeam && it.hubUuid !in hubGroups && it.hubUuid !in hubTeams
            }
            if (brokenGroups.isEmpty()) {
                persistentLog.info("All user groups have valid mappings in Hub")
            } else {
                for (group in brokenGroups) {
                    val message = if (group.hubUuid == null) "User group ${group.name} is not exported to hub" else "User group ${group.name} has invalid Hub mapping"
                    persistentLog.error(message, XdGroupMappingQuickFix.new(group))
                }
            }
        }
    }

    /**
     * Only groups flagged as teams are checked, and only against Hub project team ids. Broken
     * teams get the same XdGroupMappingQuickFix as broken groups.
     */
    private fun validateTeams() {
        transactional {
            status = "Validating Hub project team mapping..."
            val client = hubClient.accountsClient.projectTeamClient
            val partial = Partial.projectTeam(Partial.ProjectTeam.ID)
            val hubTeams = preloadHubUuids(HubMappingValidationJobValidateTeamsHubTeamsClosure(client, partial))

            val brokenTeams = XdUserGroup.all().toList().filter {
                it.isTeam && it.hubUuid !in hubTeams
            }
            if (brokenTeams.isEmpty()) {
                persistentLog.info("All project teams have valid mappings in Hub")
            } else {
                for (group in brokenTeams) {
                    val message = if (group.hubUuid == null) "Project team ${group.name} is not exported to hub" else "Project team ${group.name} has invalid Hub mapping"
                    persistentLog.error(message, XdGroupMappingQuickFix.new(group))
                }
            }
        }
    }

    /**
     * Permissions come from the Permission enum, not from the database. Hub permissions are read
     * in one page request limited to the Hub service and this service's id, rather than paged
     * through preloadHubUuids. The errors logged here carry no quick-fix.
     */
    private fun validatePermissions() {
        transactional {
            status = "Validating Hub permission mapping..."
            val filter = Filter().apply {
                query("service: $hubServiceUuid or service: ${ringSettings.serviceId}")
            }
            val permissionClient = hubClient.accountsClient.permissionClient
            val page = permissionClient.getPermissionPage(filter, Partial.permission(Partial.Permission.ID))
            val hubPermissions = collectIds(page.items)

            val brokenPermissions = Permission.values().filter { it.hubUuid !in hubPermissions }

            if (brokenPermissions.isEmpty()) {
                persistentLog.info("All permissions have valid mappings in Hub")
            } else {
                for (permission in brokenPermissions) {
                    persistentLog.error(if (permission.hubUuid == null) "Permission ${permission.name} is not exported to Hub" else "Permission ${permission.name} has invalid Hub mapping")
                }
            }
        }
    }

    /**
     * Every local role is matched against the ids and alias ids of Hub roles, and each broken role
     * gets an XdRoleMappingQuickFix.
     */
    private fun validateRoles() {
        transactional {
            status = "Validating Hub user role mapping..."
            val client = hubClient.accountsClient.roleClient

            val partial = Partial.role(Partial.Role.ID, Partial.Role.ALIASES(Partial.Alias.ID))
            val hubRoles = preloadHubUuids(HubMappingValidationJobValidateRolesHubRolesClosure(client, partial))

            val brokenRoles = XdRole.all().toList().filter { it.hubUuid !in hubRoles }
            if (brokenRoles.isEmpty()) {
                persistentLog.info("All roles have valid mappings in Hub")
            } else {
                for (role in brokenRoles) {
                    val message = if (role.hubUuid == null) "Role ${role.name} is not exported to hub" else "Role ${role.name} has invalid Hub mapping"
                    persistentLog.error(message, XdRoleMappingQuickFix.new(role))
                }
            }
        }
    }

    /**
     * Runs three checks against the resources of this service in Hub: local projects without a
     * matching resource, then project name mismatches, then resources no project refers to. A last
     * check for empty Hub projects runs only with an embedded Hub and only when no location error
     * was found.
     */
    private fun validateProjects() {
        transactional {
            status = "Validating Hub project mapping..."
            val hubResourcesClient = hubClient.accountsClient.serviceClient.getResourcesClient(ringSettings.serviceId!!)
            val partial = Partial.resource(Partial.Resource.ID, Partial.Resource.ALIASES(Partial.Alias.ID))
            val hubUuids = preloadHubUuids(HubMappingValidationJobValidateProjectsHubResourcesClosure(hubResourcesClient, partial))

            val brokenProjects = XdProject.all().toList().filter {
                it.hubUuid !in hubUuids
            }

            var locationErrorsFound = false
            if (brokenProjects.isEmpty()) {
                persistentLog.info("All projects have valid mappings in Hub ")

                // The name check runs only after every project mapped, so each project here has a
                // hubUuid found in Hub, and hubUuidNotNull cannot meet a null. A resource whose
                // Hub project name differs from the local project name is reported as a wrong
                // location.
                for (project in XdProject.all().toList()) {
                    val resource = hubResourcesClient.getResource(project.hubUuidNotNull,
                            Partial.resource(Partial.Resource.PROJECT(Partial.Project.NAME)))
                    if (project.name != resource.project?.name) {
                        logger.trace(HubMappingValidationJobValidateProjectsNameBytesClosure(project, resource))
                        locationErrorsFound = true
                        persistentLog.error("Project ${project.name} has wrong location in Hub (${resource.project?.name})", XdResourceLocationQuickFix.new(project))
                    }
                }
            } else {
                for (project in brokenProjects) {
                    val message = if (project.hubUuid == null) "Project ${project.name} is not exported to Hub" else "Project ${project.name} has invalid Hub mapping"
                    persistentLog.error(message, XdProjectMappingQuickFix.new(project))
                }
            }

            // Hub resources of this service that no YouTrack project refers to
            val youtrackUuids = XdProject.all().toList().map { it.hubUuid }
            (hubUuids - youtrackUuids.toSet()).filterNotNull().forEach { hubResourceUuid ->
                val resource = hubResourcesClient.getResource(hubResourceUuid, Partial.resource(Partial.Resource.KEY))
                persistentLog.error("Resource ${resource.key} belongs to 'YouTrack', but does not have a valid project associated", XdUnknownResourceQuickFix.new(hubResourceUuid, resource.key))
            }

            // The listed projects are built from the filter closure, and each one is logged with
            // its id as an empty Hub project record. The id is requested in the partial and is
            // asserted non-null for the quick-fix.
            if (ringConfig.hasEmbeddedHub && !locationErrorsFound) {
                val filter = Filter(HubMappingValidationJobValidateProjectsFilterClosure)
                val hubProjects = hubClient.accountsClient.projectClient.getProjectPage(filter,
                        Partial.project(Partial.Project.ID, Partial.Project.NAME)).projects
                hubProjects.forEach {
                    persistentLog.error("Empty Hub project record ${it.name} (${it.id}) found", XdEmptyHubProjectQuickFix.new(it.id!!))
                }
            }
        }
    }

    /**
     * All organization checks are handed to a separate closure, which receives this and the
     * transaction block's argument.
     */
    private fun validateOrganizations() = transactional {
        HubMappingValidationJobValidateOrganizationsClosure(this).invoke(it)
    }

    /**
     * Hub project roles and organization roles are loaded separately and merged into one set. An
     * assigned role is broken when its hubUuid is null or matches neither kind of role.
     */
    private fun validateUserRoles() = transactional {
        status = "Validating Hub project role mapping..."
        val accounts = hubClient.accountsClient
        val hubUserRoles = preloadHubUuids(HubMappingValidationJobValidateUserRolesHubProjectRolesClosure(accounts)) +
                preloadHubUuids(HubMappingValidationJobValidateUserRolesHubOrganizationRolesClosure(accounts))
        val brokenUserRoles = XdAssignedRole.all().toList().filter { it.hubUuid == null || it.hubUuid !in hubUserRoles }
        if (brokenUserRoles.isEmpty()) {
            persistentLog.info("All user roles have valid mappings in Hub ")
        } else {
            for (userRole in brokenUserRoles) {
                val message = if (userRole.hubUuid == null) "User role for is not exported to Hub" else "User role has invalid Hub mapping"
                persistentLog.error(message, XdUserRoleMappingQuickFix.new(userRole))
            }
        }
    }

    // Loads Hub items page by page until an empty page and returns their ids and alias ids
    internal fun preloadHubUuids(loader: (Filter) -> List<IdItem>): Set<String> {
        // The loader always receives the same Filter object, with top fixed at 250 and skip moved
        // forward after each call. For 600 Hub items the calls use skip 0, 250, 500 and 750,
        // return 250, 250, 100 and 0 items, and the empty fourth page ends the loop.
        val hubPageSize = 250
        val uuids = HashSet<String>()
        val filter = Filter()
        var items: List<IdItem>
        var skip = 0
        filter.top(hubPageSize)
        do {
            items = loader(filter)
            uuids.addAll(collectIds(items))
            skip += hubPageSize
            filter.skip(skip)
        } while (items.isNotEmpty())
        return uuids
    }

    /**
     * Ids and alias ids go into one set, so an alias equal to some id is stored once. Items whose
     * aliases are null add only their own id.
     */
    private fun collectIds(items: List<IdItem>): Set<String> {
        val ids = items.map { it.id }
        val aliases = items.flatMap { item -> item.aliases?.map { it.id } ?: emptyList() }
        return ids union aliases
    }

}
