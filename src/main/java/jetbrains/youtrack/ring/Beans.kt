/*
 * Exposes Spring beans as top-level read-only properties, looked up from ServiceLocator by name.
 * Each getter repeats the lookup and an unchecked cast on every access, so nothing is cached here.
 * A missing or wrongly typed bean fails only when the property is read.
 */
package jetbrains.youtrack.ring

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.spring.runtime.ServiceLocator

val ringAuditLog: RingAuditLog get() = ServiceLocator.getBean("ringAuditLog") as RingAuditLog
/**
 * The cast to the generic map type is unchecked, so entries of other key or value types would only
 * fail once they are read.
 */
val mergeMarkers: ConcurrentHashMap<Any, String> get() = ServiceLocator.getBean("mergeMarkers") as ConcurrentHashMap<Any, String>
val remoteApiSyncService: RemoteApiSyncService get() = ServiceLocator.getBean("remoteApiSyncService") as RemoteApiSyncService
val receivedHubEventsCounter: AtomicInteger get() = ServiceLocator.getBean("receivedHubEventsCounter") as AtomicInteger
val processedHubEventsCounter: AtomicInteger get() = ServiceLocator.getBean("processedHubEventsCounter") as AtomicInteger
val failedHubEventsCounter: AtomicInteger get() = ServiceLocator.getBean("failedHubEventsCounter") as AtomicInteger
val ignoredHubEventsCounter: AtomicInteger get() = ServiceLocator.getBean("ignoredHubEventsCounter") as AtomicInteger
val hubEventSyncUser: XdUser get() = ServiceLocator.getBean("hubEventSyncUser") as XdUser
