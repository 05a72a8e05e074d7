/*
 * A HubIntegrationJob is copied into a REST entity. The init block copies its name, description,
 * running flag and status once at construction, and id reads the job's uuid.
 */
package jetbrains.youtrack.ring.rest

import com.fasterxml.jackson.annotation.JsonIgnore

import jetbrains.gap.resource.metadata.DelegateProvider
import jetbrains.gap.resource.metadata.boolean
import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.ring.maintenance.HubIntegrationJob

open class HubIntegrationJobEntity(@JsonIgnore val job: HubIntegrationJob? = null) : DelegateProvider<HubIntegrationJobEntity>() {
    /**
     * Without a job, id is an empty string and the other fields are never set.
     */
    override val id by readOnlyDelegate { job?.uuid ?: "" }
    var name by string()
    var description by string()
    var running by boolean()
    var status by string()
    init {
        job?.apply {
            this@HubIntegrationJobEntity.name = uiName
            description = uiDescription
            running = isRunning
            // Inside apply, the unqualified status on the right means the job's status, so the
            // entity side needs this@.
            this@HubIntegrationJobEntity.status = status
        }
    }

    /**
     * No permission check is made.
     */
    override fun isAccessible() = true
}
