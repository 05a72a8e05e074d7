// Stand-in for the host's start-up: the Spring context, a fresh store, the application states, schedules and REST.
package stubs.launcher

import jetbrains.youtrack.api.application.ApplicationState
import jetbrains.youtrack.api.application.applicationStartupStateHolder
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.hostbeans.HostRuntime
import jetbrains.youtrack.ring.impl.RingConfigImpl
import jetbrains.youtrack.spring.runtime.ServiceLocator
import mu.KLogging
import org.springframework.context.annotation.AnnotationConfigApplicationContext
import org.springframework.context.annotation.ComponentScan
import org.springframework.context.annotation.Configuration
import org.springframework.context.annotation.EnableMBeanExport
import org.springframework.jmx.support.RegistrationPolicy
import webr.framework.url.UrlUtil

@Configuration(proxyBeanMethods = false)
@ComponentScan("jetbrains.youtrack", "jetbrains.charisma")
@EnableMBeanExport(registration = RegistrationPolicy.REPLACE_EXISTING)
class LauncherConfiguration

class Running(val port: Int, val context: AnnotationConfigApplicationContext) {
    val baseUrl: String get() = "http://127.0.0.1:$port/"
}

class Launcher(
    private val port: Int = Integer.getInteger("jetbrains.youtrack.port", 8080),
    private val rootPassword: String = System.getProperty("jetbrains.youtrack.rootPassword", DEFAULT_ROOT_PASSWORD)
) {
    private var running: Running? = null
    private var server: RestServer? = null

    @Synchronized
    fun start(): Running {
        check(running == null) { "Already started" }
        val context = AnnotationConfigApplicationContext()
        try {
            return startIn(context)
        } catch (e: Throwable) {
            server?.stop()
            server = null
            context.close()
            ServiceLocator.setContext(null)
            throw e
        }
    }

    // Beans are made in a store session, as some are stored entities (the Hub event sync user).
    private fun startIn(context: AnnotationConfigApplicationContext): Running {
        ServiceLocator.setContext(context)
        context.register(LauncherConfiguration::class.java)
        transactional { context.refresh() }
        val rest = RestServer(context, port).also { server = it }
        val baseUrl = UrlUtil.getGlobalBaseUrl() ?: "http://127.0.0.1:${rest.port}/"
        val created = transactional { FreshServer.create(rootPassword, baseUrl) }
        applicationStartupStateHolder.setApplicationFirstRun(created && !System.getProperty("jetbrains.youtrack.notFirstRun").toBoolean())
        HostRuntime.init(context)
        HostRuntime.moveTo(ApplicationState.SPRING_INITIALIZED)
        HostRuntime.moveTo(ApplicationState.HUB_INTEGRATION_STARTING)
        context.getBean(RingConfigImpl::class.java).initHubIntegration()
        HostRuntime.moveTo(ApplicationState.HUB_INTEGRATION_STARTED)
        HostRuntime.start()
        rest.start()
        return Running(rest.port, context).also {
            running = it
            logger.info("YouTrack stand-in serves ${it.baseUrl}")
        }
    }

    @Synchronized
    fun stop() {
        val r = running ?: return
        running = null
        server?.stop()
        server = null
        HostRuntime.stop()
        r.context.close()
        ServiceLocator.setContext(null)
    }

    companion object : KLogging() {
        const val DEFAULT_ROOT_PASSWORD = "root"
    }
}

fun main() {
    val launcher = Launcher()
    Runtime.getRuntime().addShutdownHook(Thread(launcher::stop))
    launcher.start()
    Thread.currentThread().join()
}
