/*
 * Two top-level properties look up named Spring beans through ServiceLocator each time they are
 * read and cast them to their types.
 */
package jetbrains.youtrack.ring.rest

import jetbrains.youtrack.ring.maintenance.HubIntegrationJobRunner
import jetbrains.youtrack.ring.sync.RedirectUriRegistry
import jetbrains.youtrack.spring.runtime.ServiceLocator

val hubIntegrationJobRunner: HubIntegrationJobRunner
    get() = ServiceLocator.getBean("hubIntegrationJobRunner") as HubIntegrationJobRunner

val redirectUriRegistry: RedirectUriRegistry
    get() = ServiceLocator.getBean("redirectUriRegistry") as RedirectUriRegistry
