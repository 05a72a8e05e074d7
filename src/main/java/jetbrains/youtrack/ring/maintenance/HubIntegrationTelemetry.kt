/*
 * Exposes the Hub integration's status counters and maintenance actions as JMX attributes and
 * operations. Each read-only attribute is backed by a LocalScopedDelegate whose lambda reads
 * ringTelemetry or jobRunner, so both injected fields must be set before any attribute is read.
 * Every operation runs its work through transactionalInScope, passing either a prebuilt closure
 * object or an inline lambda that looks up a user group by name and writes a Hub UUID onto it.
 */
package jetbrains.youtrack.ring.maintenance

import jetbrains.youtrack.api.ring.RingTelemetry
import jetbrains.youtrack.api.webr.ContainerAware
import jetbrains.youtrack.api.webr.LocalScopedDelegate
import jetbrains.youtrack.core.annotations.LocalScoped
import jetbrains.youtrack.core.jmx.ManagedResourceType
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.ring.cache.HubUuidCache
import jetbrains.youtrack.ring.client.ringApi
import jetbrains.youtrack.ring.setHubUuid
import jetbrains.youtrack.spring.controller.BeanContainer
import jetbrains.youtrack.spring.controller.WebLocalScope
import jetbrains.youtrack.spring.runtime.ServiceLocator

import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.jmx.export.annotation.ManagedAttribute
import org.springframework.jmx.export.annotation.ManagedOperation
import org.springframework.jmx.export.annotation.ManagedResource
import org.springframework.stereotype.Component

@LocalScoped
@ManagedResource
@ManagedResourceType("Hub")
@Component("HubIntegration")
class HubIntegrationTelemetry: ContainerAware {
    /**
     * The container is read from WebLocalScope once, when the bean is constructed, and satisfies
     * ContainerAware.
     */
    override val container: BeanContainer = WebLocalScope.container

    @Autowired
    lateinit var ringTelemetry: RingTelemetry

    @Autowired
    lateinit var jobRunner: HubIntegrationJobRunner

    /**
     * These lambdas dereference lateinit fields, so evaluating one before injection throws
     * UninitializedPropertyAccessException.
     */
    private val hubIntegrationStatusDelegate = LocalScopedDelegate { ringTelemetry.hubIntegrationStatus }
    private val eventSyncStatusStatusDelegate = LocalScopedDelegate { ringTelemetry.eventSyncStatus }
    private val permissionCacheStatusDelegate = LocalScopedDelegate { ringTelemetry.currentPermissionCacheImplementation }
    private val hubEventsReceivedDelegate = LocalScopedDelegate { ringTelemetry.receivedEventsCount }
    private val hubEventsProcessedDelegate = LocalScopedDelegate { ringTelemetry.processedEventsCount }
    private val hubEventsFailedDelegate = LocalScopedDelegate { ringTelemetry.failedEventsCount }
    private val hubEventsPendingDelegate = LocalScopedDelegate { ringTelemetry.pendingRingEventsCount }
    private val hubEventsIgnoredDelegate = LocalScopedDelegate { ringTelemetry.ignoredEventsCount }
    /**
     * A null currentJob is reported as "None"; otherwise the attribute shows the job's uiName.
     */
    private val runningJobDelegate = LocalScopedDelegate { jobRunner.currentJob?.uiName ?: "None"}

    @get:ManagedAttribute
    public val hubIntegrationStatus: String by hubIntegrationStatusDelegate

    @get:ManagedAttribute
    public val eventSyncStatusStatus: String by eventSyncStatusStatusDelegate

    @get:ManagedAttribute
    public val permissionCacheStatus: String by permissionCacheStatusDelegate

    @get:ManagedAttribute
    public val hubEventsReceived: Int by hubEventsReceivedDelegate

    @get:ManagedAttribute
    public val hubEventsProcessed: Int by hubEventsProcessedDelegate

    @get:ManagedAttribute
    public val hubEventsFailed: Int by hubEventsFailedDelegate

    @get:ManagedAttribute
    public val hubEventsPending: Int by hubEventsPendingDelegate

    @get:ManagedAttribute
    public val hubEventsIgnored: Int by hubEventsIgnoredDelegate

    @get:ManagedAttribute
    public val runningJob: String by runningJobDelegate

    @ManagedOperation
    public fun startSyncJob() {
        // The four job-start operations differ only in the closure object they hand to
        // transactionalInScope.
        transactionalInScope(HubIntegrationTelemetryStartSyncJobClosure)
    }

    @ManagedOperation
    public fun startExportJob() {
        transactionalInScope(HubIntegrationTelemetryStartExportJobClosure)
    }

    @ManagedOperation
    public fun startDiagnosticsJob() {
        transactionalInScope(HubIntegrationTelemetryStartDiagnosticsJobClosure)
    }

    @ManagedOperation
    public fun startInvalidateCachesJob() {
        transactionalInScope(HubIntegrationTelemetryStartInvalidateCachesJobClosure)
    }

    @ManagedOperation
    public fun setUserHubUuid(login: String, uuid: String) {
        // A new closure is built on each call, capturing this login and uuid.
        transactionalInScope(HubIntegrationTelemetrySetUserHubUuidClosure(login, uuid))
    }

    @ManagedOperation
    public fun setUserGroupUuid(name: String, uuid: String) {
        transactionalInScope {
            // Only the first group with this exact name is used; if there is none, the exception
            // is thrown before anything is changed.
            val group = XdUserGroup.all().filter { it.name.eq(name) }.firstOrNull() ?:
                    throw IllegalArgumentException("User group $name cannot be found")
            group.setHubUuid(uuid)
        }
    }

    @ManagedOperation
    public fun markUserGroupAsTeamFor(name: String, projectKey: String) {
        transactionalInScope {
            val group = XdUserGroup.all().filter { it.name.eq(name) }.firstOrNull() ?:
                    throw IllegalArgumentException("User group $name cannot be found")
            // The group is looked up first, so a missing group is reported even when the project
            // key is also unknown. The team is assigned only when the project exists.
            val project = XdProject.findByKey(projectKey)?.apply {
                team = group
            } ?: throw IllegalArgumentException("Project with the key $projectKey cannot be found")
            val hubUuidCache = ServiceLocator.getBean<HubUuidCache>()
            // The group's UUID comes from the team of the Hub project that the cache maps this
            // project to. If projectDAO.get returns null or that project has no team, setHubUuid
            // receives null.
            group.setHubUuid(ringApi.projectDAO.get(hubUuidCache.getProjectId(project))?.team?.id)
        }
    }
}
