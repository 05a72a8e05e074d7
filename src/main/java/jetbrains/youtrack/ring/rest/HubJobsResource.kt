/*
 * Serves the admin JSON collection of hub integration jobs. getAll lists the container's jobs as
 * entities, and getElementResource maps an entity back to its job by uuid. Both need
 * ADMIN_READ_APP for the logged-in user.
 */
package jetbrains.youtrack.ring.rest

import javax.ws.rs.Path
import javax.ws.rs.Produces

import jetbrains.charisma.persistent.security.assertAccess
import jetbrains.gap.resource.components.SequenceGetter
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.core.security.security
import jetbrains.youtrack.gaprest.exception.LocalizedBadRequestException
import jetbrains.youtrack.spring.runtime.ServiceLocator

import org.springframework.stereotype.Component

@Component
@Path("admin/hub/jobs")
@Produces("application/json")
class HubJobsResource : SequenceGetter<HubIntegrationJobEntity> {
    /**
     * The container is fetched from the service locator on every call rather than kept in a field.
     */
    private fun getContainer(): HubJobsContainer {
        return ServiceLocator.getBean<HubJobsContainer>()
    }

    override fun getAll(): Sequence<HubIntegrationJobEntity> {
        assertAccess(security.hasPermission(loggedInUser, Permission.ADMIN_READ_APP))
        // toSortedSet orders jobs by their natural ordering and keeps only one of any jobs that
        // compare as equal.
        return getContainer().jobs.toSortedSet().map { HubIntegrationJobEntity(it) }.asSequence()
    }

    override fun getElementResource(element: HubIntegrationJobEntity): Any {
        assertAccess(security.hasPermission(loggedInUser, Permission.ADMIN_READ_APP))
        // An entity whose id matches no job's uuid is rejected as a bad request.
        val job = getContainer().jobs.find { it.uuid == element.id } ?:
                throw LocalizedBadRequestException("Resources.failed_to_locate_a_job_by_id", element.id)
        return HubJobResource(element, job)
    }
}
