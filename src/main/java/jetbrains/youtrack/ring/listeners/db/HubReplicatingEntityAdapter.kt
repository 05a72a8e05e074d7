/*
 * Forwards entity create, update and remove events to the subclass hooks, but only while
 * replication is enabled, and wraps each hook call in an audit-log activity named after the entity
 * type. The matching before-constraints callbacks assert that Hub is not read-only under the same
 * conditions. Subclasses override added, updated or removed. They can also narrow updates through
 * areChangesInterestingForHub, which gates both the read-only assertion and the update hook.
 */
package jetbrains.youtrack.ring.listeners.db

import jetbrains.charisma.persistent.multinode.isPrimary
import jetbrains.youtrack.api.application.ApplicationState
import jetbrains.youtrack.config.applicationStateHolder
import jetbrains.youtrack.config.ringConfig
import jetbrains.youtrack.ring.maintenance.HubReadOnlyManager
import jetbrains.youtrack.ring.ringAuditLog
import jetbrains.youtrack.ring.ringNotificationsForThreadSuspend
import jetbrains.youtrack.spring.runtime.ServiceLocator
import kotlinx.dnq.XdEntity
import kotlinx.dnq.listener.XdEntityListener

abstract class HubReplicatingEntityAdapter<T : XdEntity> : XdEntityListener<T> {
    override fun addedSync(added: T) {
        if (replicationEnabled) {
            ringAuditLog.withActivity("Entity listener: ${added.entity.type} created") {
                added(added)
            }
        }

    }

    open fun added(added: T) {}

    override fun updatedSync(old: T, current: T) {
        // An update judged uninteresting skips the audit activity and the hook entirely.
        if (replicationEnabled && areChangesInterestingForHub(old, current)) {
            ringAuditLog.withActivity("Entity listener: ${old.entity.type} updated") {
                updated(old, current)
            }
        }
    }

    open fun updated(old: T, current: T) {}
    open fun removed(removed: T) {}

    override fun removedSync(removed: T) {
        if (replicationEnabled) {
            ringAuditLog.withActivity("Entity listener: ${removed.entity.type} removed") {
                removed(removed)
            }
        }
    }

    override fun removedSyncBeforeConstraints(removed: T) {
        if (replicationEnabled) {
            ServiceLocator.getBean<HubReadOnlyManager>().assertIsNotReadOnly()
        }
    }

    /**
     * Uses the same condition as updatedSync, so the read-only assertion applies to exactly those
     * updates that would reach the updated hook.
     */
    override fun updatedSyncBeforeConstraints(old: T, current: T) {
        if (replicationEnabled && areChangesInterestingForHub(old, current)) {
            ServiceLocator.getBean<HubReadOnlyManager>().assertIsNotReadOnly()
        }
    }

    override fun addedSyncBeforeConstraints(added: T) {
        if (replicationEnabled) {
            ServiceLocator.getBean<HubReadOnlyManager>().assertIsNotReadOnly()
        }
    }

    /**
     * The default treats every update as relevant; an override returning false suppresses both
     * update callbacks.
     */
    open fun areChangesInterestingForHub(old: T, current: T): Boolean = true

    /**
     * Depends on ApplicationState ordering: true for HUB_INTEGRATION_STARTED and every later
     * state.
     */
    private fun hubIntegrationStarted() = applicationStateHolder.get() >= ApplicationState.HUB_INTEGRATION_STARTED

    /**
     * Re-evaluated on each access. All four checks must pass: notifications are not suspended for
     * this thread, ring config is enabled, the node is primary, and Hub integration has started.
     */
    private val replicationEnabled
        get() = !ringNotificationsForThreadSuspend.isOn() && ringConfig.isEnabled && isPrimary() && hubIntegrationStarted()
}
