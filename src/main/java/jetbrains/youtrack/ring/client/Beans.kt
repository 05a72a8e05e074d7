/*
 * Top-level getters look up named beans through ServiceLocator on every read and cast them, so a
 * bean of another type under that name throws ClassCastException at access.
 */
package jetbrains.youtrack.ring.client

import java.util.concurrent.atomic.AtomicReference

import jetbrains.youtrack.spring.runtime.ServiceLocator

val hubClientFactory: HubClientFactory
    get() = ServiceLocator.getBean("hubClientFactory") as HubClientFactory

val ringApiFactory: HubRemoteApiFactory
    get() = ServiceLocator.getBean("hubRemoteApiFactory") as HubRemoteApiFactory

val ringApi: HubRemoteApiFactory.Api
    get() = ServiceLocator.getBean("ringApi") as HubRemoteApiFactory.Api

/**
 * The generic cast is unchecked, so the element type is not verified.
 */
val hubApiStatus: AtomicReference<RemoteApiStatus>
    get() = ServiceLocator.getBean("hubApiStatus") as AtomicReference<RemoteApiStatus>

val hubClient: AuthClientWrapper
    get() = ServiceLocator.getBean("hubClient") as AuthClientWrapper
