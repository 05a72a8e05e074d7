/*
 * Decides whether Hub integration is active and brings it up at startup. When Spring is
 * initialized, `changed` refreshes the stored settings from configuration properties and, if
 * integration is enabled and this is not the first run, queues an asynchronous remote API init
 * job. `initHubIntegration` later probes Hub with retries, registers the service if Hub does not
 * know it, and initializes the remote API, first waiting for that async job if it may still be
 * running. It then runs a startup export and finally either applies Hub refactorings or, after a
 * fresh registration, marks them all applied. `isEnabled` and `isBroken` read the last connection
 * test result and do not start a new one.
 */
package jetbrains.youtrack.ring.impl

import java.time.Duration
import java.util.concurrent.atomic.AtomicReference

import jetbrains.charisma.main.config.ConfigurationParameter
import jetbrains.charisma.main.config.ConfigurationUtil
import jetbrains.charisma.persistent.isReadonly
import jetbrains.youtrack.api.application.AppLifecycleListener
import jetbrains.youtrack.api.application.applicationStartupStateHolder
import jetbrains.youtrack.api.application.ApplicationState
import jetbrains.youtrack.api.application.OnApplicationState
import jetbrains.youtrack.api.ring.RingConfig
import jetbrains.youtrack.core.flush
import jetbrains.youtrack.core.isYoutrackHosted
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.core.annotations.LocalScoped
import jetbrains.youtrack.ring.client.ConnectionTestResult
import jetbrains.youtrack.ring.client.hubClientFactory
import jetbrains.youtrack.ring.client.ringApiFactory
import jetbrains.youtrack.ring.client.RemoteApiAsyncInitJob
import jetbrains.youtrack.ring.maintenance.HubReadOnlyManager
import jetbrains.youtrack.ring.persistence.XdRingBundleSettings
import jetbrains.youtrack.ring.persistence.ringSettings
import jetbrains.youtrack.ring.sync.service.YouTrackMobileService
import jetbrains.youtrack.ring.sync.service.YouTrackService
import jetbrains.youtrack.ring.rest.hubIntegrationJobRunner
import jetbrains.youtrack.ring.ringAuditLog
import jetbrains.youtrack.ring.cache.HubUuidCache
import jetbrains.youtrack.ring.export.IncrementalExporter
import jetbrains.youtrack.ring.refactoring.ringContextRefactoringContainer
import jetbrains.youtrack.refactoring.XdRefactoring
import jetbrains.youtrack.config.applicationStateHolder
import jetbrains.youtrack.spring.runtime.ServiceLocator

import mu.KLogging

import org.springframework.stereotype.Service

@LocalScoped
@Service("ringConfig")
class RingConfigImpl : RingConfig, AppLifecycleListener {

    /**
     * Only the exact string "true" turns this on; a missing parameter or any other value leaves it
     * off.
     */
    private val _hasEmbeddedHub = ConfigurationParameter.getParameter("jetbrains.youtrack.hasEmbeddedHub") == "true"
    /**
     * `Boolean.getBoolean` reads a JVM system property, not a configuration parameter, so this
     * switch is set separately.
     */
    private val embeddedHubDisabled = java.lang.Boolean.getBoolean("jetbrains.youtrack.disableBundledHub")

    override val hasEmbeddedHub: Boolean
        get() {
            // Both sources must agree: a parameter of "true" combined with the system property set
            // to true still yields false.
            return _hasEmbeddedHub && !embeddedHubDisabled
        }

    override val isEnabled: Boolean
        get() = hubClientFactory.lastConnectionTestResult == ConnectionTestResult.OK

    override val isBroken: Boolean
        get() {
            // Broken means the settings say enabled but the most recent connection test was not
            // OK.
            return ringSettings.enabled && !isEnabled
        }

    override val isReadOnly: Boolean
        get() = ServiceLocator.getBean<HubReadOnlyManager>().isReadOnly()

    val youTrackServiceId: String?
        get() = ringSettings.serviceId

    val youtrackMobileServiceId: String
        get() = ServiceLocator.getBean<YouTrackMobileService>().uuid

    @OnApplicationState(ApplicationState.SPRING_INITIALIZED)
    fun changed() {
        // Settings are written only when the database is writable; `flush` persists both updates
        // before `enabled` is read below.
        if (!isReadonly) {
            ringSettings.updateFromConfigurationProperties()
            XdRingBundleSettings.getOrCreate().updateFromConfigurationProperties()
            flush()
        }
        // On the first run no async job is queued, so `initHubIntegration` sees no async init in
        // progress and initializes synchronously.
        if (ringSettings.enabled && !applicationStartupStateHolder.isApplicationFirstRun()) {
            logger.info("Async Hub remote API init scheduled")
            val job = RemoteApiAsyncInitJob()
            hubIntegrationJobRunner.submitJob(job)
        }
    }

    fun initHubIntegration() {
        // `enabled` is read in its own transaction, separate from the connection test transaction
        // below.
        if (transactional { ringSettings.enabled }) {
            // Cleared when the service is registered during this call, so the refactorings are
            // marked applied instead of run.
            var runRefactorings = true
            var firstRun = false

            logger.info("Hub integration is enabled")
            wakeUpHub()
            try {
                var result = ConnectionTestResult.NOT_YET_DEFINED
                transactional {
                    result = hubClientFactory.testConnection()
                    if (result == ConnectionTestResult.SERVICE_NOT_REGISTERED) {
                        // Registration is attempted only when both `serviceId` and `secret` are
                        // stored; otherwise the result stays unsuccessful and an error is logged
                        // below.
                        if (ringSettings.serviceId != null && ringSettings.secret != null) {
                            logger.info("New YouTrack service will be registered in Hub")
                            ringAuditLog.withActivity("Service registration") {
                                ServiceLocator.getBean<YouTrackService>().register()
                            }
                            runRefactorings = false
                            firstRun = true
                            result = hubClientFactory.testConnection()
                        }
                    } else if (isYoutrackHosted && applicationStartupStateHolder.isApplicationFirstRun()) {
                        // A `Throwable` is not an `Exception`, so the catch below does not handle
                        // it and it leaves `initHubIntegration`.
                        throw Throwable("Unexpected Hub integration state: YouTrack service found in Hub on the first start")
                    }
                }
                if (result.isSuccessful) {
                    logger.info("Hub connection: " + result.getMessage(false))
                    // Mirrors the condition under which `changed` queued the async job; after
                    // waiting up to 10 minutes, init runs here only if that job did not complete
                    // it.
                    if (asyncInitInProgress(applicationStateHolder.get())) {
                        hubIntegrationJobRunner.waitForJobs(Duration.ofMinutes(10))
                        if (!ringApiFactory.isInited) {
                            ringApiFactory.initRemoteApi()
                        }
                    } else {
                        ringApiFactory.initRemoteApi()
                    }
                    ringAuditLog.withActivity("Startup export") {
                        ServiceLocator.getBean<IncrementalExporter>().export()
                    }
                } else {
                    logger.error("Hub integration init failed: " + result.getMessage(false))
                }
            } catch (e: Exception) {
                logger.error("Can't initialize Hub integration", e)
            }
            // Re-tests the connection, so refactorings depend on Hub's current state rather than
            // on the result from the try block.
            runRefactorings = runRefactorings && hubClientFactory.testConnection().isSuccessful &&
                    !isReadonly && !ConfigurationUtil.isTestMode()
            if (runRefactorings) {
                transactional {
                    ServiceLocator.getBean<HubUuidCache>().invalidate()
                }
                ringAuditLog.withActivity("Hub refactorings") {
                    XdRefactoring.applyAll(ringContextRefactoringContainer)
                }
            } else if (firstRun && !ConfigurationUtil.isTestMode()) {
                ringAuditLog.withActivity("Mark Hub refactorings as applied") {
                    transactional {
                        ringContextRefactoringContainer.refactoringLists.forEach { refList ->
                            refList.refactorings.forEach {
                                it.markApplied()
                            }
                        }
                    }
                }
            }
        }
    }

    private fun asyncInitInProgress(state: ApplicationState): Boolean {
        return state == ApplicationState.HUB_INTEGRATION_STARTING
                && !applicationStartupStateHolder.isApplicationFirstRun()
    }

    private fun wakeUpHub() {
        // Repeats the connection test until Hub answers or the attempts run out
        var attempt = 0
        // Hosted installs retry up to 60 times and others 3 times; a hosted Hub that never
        // connects sleeps 60 × 10 s, about ten minutes.
        val hubWakeUpAttemptsMax = if (ConfigurationUtil.isYoutrackHosted()) {
            HOSTED_HUB_WAKEUP_ATTEMPTS_ON_NOT_FOUND
        } else {
            HUB_WAKEUP_ATTEMPTS
        }
        while (attempt < hubWakeUpAttemptsMax) {
            // Carries the test result out of the transactional closure.
            val result = AtomicReference<ConnectionTestResult?>()
            try {
                transactional(block = RingConfigImplWakeUpHubClosure(result))
                logHubWakeUpAttempt(result.get(), ++attempt, hubWakeUpAttemptsMax)
                // CANT_CONNECT and TIMEOUT wait 10 s and WRONG_URL waits 2 s before retrying; any
                // other result ends the loop. The sleep also happens after the final attempt.
                if (result.get() === ConnectionTestResult.CANT_CONNECT || result.get() === ConnectionTestResult.TIMEOUT) {
                    Thread.sleep(10000)
                } else if (result.get() === ConnectionTestResult.WRONG_URL) {
                    Thread.sleep(2000)
                } else {
                    break
                }
            } catch (e: Exception) {
                // A failed attempt still counts toward the limit; `result` may be null here.
                logHubWakeUpAttempt(result.get(), ++attempt, hubWakeUpAttemptsMax)
                logger.warn("Exception during waking up hub", e)
                Thread.sleep(10000)
            }
        }
    }

    /**
     * Produces, for example, "Establishing connection to Hub, domain - x. Attempt 2 of 3. Result:
     * …"; the domain part is omitted when no domain parameter is set.
     */
    private fun logHubWakeUpAttempt(result: ConnectionTestResult?, attempt: Int, hubWakeUpAttemptsMax: Int) {
        val domain = ConfigurationParameter.getParameter("domain")
        val builder = StringBuilder("Establishing connection to Hub")
        if (domain != null) {
            builder.append(", domain - ").append(domain)
        }
        builder.append(". Attempt ").append(attempt).append(" of ").append(hubWakeUpAttemptsMax)
        // A null result is appended as the text "null".
        builder.append(". Result: ").append(result?.getMessage(false))
        logger.info(builder.toString())
    }

    companion object : KLogging() {
        private const val HUB_WAKEUP_ATTEMPTS = 3
        private const val HOSTED_HUB_WAKEUP_ATTEMPTS_ON_NOT_FOUND = 60
    }
}
