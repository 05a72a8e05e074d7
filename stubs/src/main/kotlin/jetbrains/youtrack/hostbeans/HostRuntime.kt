// Stand-in for the host's start-up machinery and host beans: context hand-over, states, listeners, schedules, login.
package jetbrains.youtrack.hostbeans

import jetbrains.exodus.entitystore.TransientChangesMultiplexer
import jetbrains.youtrack.api.application.AppLifecycleListener
import jetbrains.youtrack.api.application.ApplicationState
import jetbrains.youtrack.api.application.OnApplicationState
import jetbrains.youtrack.api.security.SecurityCacheInvalidator
import jetbrains.youtrack.authentication.IAuthenticationManager
import jetbrains.youtrack.authentication.LoginContext
import jetbrains.youtrack.config.applicationStateHolder
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.security
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.refactoring.RefactoringContainer
import jetbrains.youtrack.refactoring.RefactoringList
import jetbrains.youtrack.refactoring.RingContextRefactoringList
import jetbrains.youtrack.refactoring.XdRefactoring
import jetbrains.youtrack.scheduling.LocalScheduling
import jetbrains.youtrack.spring.runtime.ServiceLocator
import jetbrains.youtrack.spring.runtime.ServiceLocatorListener
import kotlinx.dnq.query.asSequence
import mu.KLogging
import org.apache.commons.codec.digest.DigestUtils
import org.springframework.context.ApplicationContext
import org.springframework.context.annotation.Bean
import org.springframework.core.annotation.Order
import org.springframework.stereotype.Component

object HostRuntime : KLogging() {
    private val ctx get() = ServiceLocator.applicationContext

    // Hands the context to the service locator, starts the states afresh and tells the ServiceLocatorListener beans.
    fun init(context: ApplicationContext) {
        ServiceLocator.setContext(context)
        applicationStateHolder.reset()
        context.getBeansOfType(ServiceLocatorListener::class.java).values.forEach { it.onAfterInit() }
    }

    fun moveTo(state: ApplicationState) = applicationStateHolder.moveTo(state)

    // Reaches STARTED, starts the AppLifecycleListener beans (each in a store session) and the LocalScheduling beans.
    fun start() {
        moveTo(ApplicationState.STARTED)
        ctx.getBeansOfType(AppLifecycleListener::class.java).forEach { (name, listener) ->
            try {
                transactional { listener.start() }
            } catch (e: Exception) {
                logger.error("Failed to start $name", e)
            }
        }
        ctx.getBeansOfType(LocalScheduling::class.java).values.forEach { it.start() }
    }

    fun stop() {
        moveTo(ApplicationState.SHUTTING_DOWN)
        ctx.getBeansOfType(LocalScheduling::class.java).values.forEach { it.stop() }
        ctx.getBeansOfType(AppLifecycleListener::class.java).values.forEach { runCatching { it.stop() } }
    }

    // Asks the IAuthenticationManager beans in their order; the first user found wins.
    fun authenticate(login: String?, password: String?): XdUser? {
        val context = LoginContext(login, password)
        return ctx.getBeanProvider(IAuthenticationManager::class.java).orderedStream()
            .map { m ->
                runCatching { transactional { m.authorize(context) } }
                    .onFailure { logger.info("${m.javaClass.simpleName} refused $login: ${it.message}") }.getOrNull()
            }
            .filter { it != null }.findFirst().orElse(null)
    }
}

@Component
class HostBeans {
    @Bean
    fun transientChangesMultiplexer(): TransientChangesMultiplexer = TransientStoreContainer.store.changesMultiplexer

    // The host's own refactorings: every plugged RefactoringList bean outside the Hub context lists.
    @OnApplicationState(ApplicationState.SPRING_INITIALIZED)
    fun applyPluggedRefactorings() {
        val lists = ServiceLocator.applicationContext.getBeansOfType(RefactoringList::class.java).values
            .filter { it !is RingContextRefactoringList }
        XdRefactoring.applyAll(object : RefactoringContainer {
            override val name = "Plugged refactorings"
            override val refactoringLists = lists
        })
    }
}

@Component("securityCacheInvalidator")
class HostSecurityCacheInvalidator : SecurityCacheInvalidator {
    override fun invalidateAll() = security.invalidateAll()
}

// Local accounts: the password is checked against XdUser.password = sha256Hex(salt + password).
@Order(0)
@Component("localAuthenticationManager")
class LocalAuthenticationManager : IAuthenticationManager {
    override fun authorize(context: LoginContext): XdUser? {
        val login = context.login ?: return null
        val password = context.password ?: return null
        return XdUser.all().asSequence().firstOrNull { it.login == login && !it.banned }
            ?.takeIf { it.password != null && it.password == DigestUtils.sha256Hex((it.salt ?: "") + password) }
    }
}
