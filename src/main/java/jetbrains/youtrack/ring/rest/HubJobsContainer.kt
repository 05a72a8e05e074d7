/*
 * A local-scoped Spring service that receives every HubIntegrationJob bean as one list and
 * implements the application lifecycle listener interface.
 */
package jetbrains.youtrack.ring.rest

import jetbrains.youtrack.api.application.AppLifecycleListener
import jetbrains.youtrack.core.annotations.LocalScoped
import jetbrains.youtrack.ring.maintenance.HubIntegrationJob

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@Service @LocalScoped
class HubJobsContainer @Autowired constructor(val jobs: List<HubIntegrationJob>) : AppLifecycleListener
