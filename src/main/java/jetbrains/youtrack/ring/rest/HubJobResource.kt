/*
 * Wraps one Hub integration job entity with its job. Reading returns the entity, and applying an
 * update submits the job to the runner. Only users with ADMIN_UPDATE_APP can trigger a run,
 * because the access check comes before the submit.
 */
package jetbrains.youtrack.ring.rest

import jetbrains.charisma.persistent.security.assertAccess
import jetbrains.gap.resource.components.EntityGetter
import jetbrains.gap.resource.components.EntityUpdater
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.core.security.security
import jetbrains.youtrack.ring.maintenance.HubIntegrationJob

import kotlin.reflect.KClass

class HubJobResource(private val jobEntity: HubIntegrationJobEntity, val job: HubIntegrationJob) : EntityGetter<HubIntegrationJobEntity>, EntityUpdater<HubIntegrationJobEntity> {
    override fun getBaseType(): KClass<HubIntegrationJobEntity> = HubIntegrationJobEntity::class

    override fun doGet(): HubIntegrationJobEntity = jobEntity

    override fun doApply(entity: HubIntegrationJobEntity): HubIntegrationJobEntity {
        assertAccess(security.hasPermission(loggedInUser, Permission.ADMIN_UPDATE_APP))
        hubIntegrationJobRunner.submitJob(job)
        // After the job is submitted, the inherited update logic still runs on the entity.
        return super.doApply(entity)
    }
}
