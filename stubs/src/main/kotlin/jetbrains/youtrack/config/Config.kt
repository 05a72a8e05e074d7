// Stand-in for the host's configuration accessors: the Hub integration config bean and the application state.
package jetbrains.youtrack.config

import java.lang.reflect.InvocationTargetException
import jetbrains.youtrack.api.application.ApplicationState
import jetbrains.youtrack.api.application.OnApplicationState
import jetbrains.youtrack.api.ring.RingConfig
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.spring.runtime.ServiceLocator
import mu.KLogging
import org.springframework.util.ClassUtils

val ringConfig: RingConfig get() = ServiceLocator.getBean("ringConfig") as RingConfig

val applicationStateHolder = ApplicationStateHolder()

class ApplicationStateHolder {
    @Volatile
    private var state = ApplicationState.NOT_STARTED

    fun get(): ApplicationState = state

    fun reset() {
        state = ApplicationState.NOT_STARTED
    }

    // Passes every state up to [target], calling the @OnApplicationState methods of the beans in a store session.
    fun moveTo(target: ApplicationState) {
        while (state < target) {
            state = ApplicationState.values()[state.ordinal + 1]
            callHooks(state)
        }
    }

    private fun callHooks(reached: ApplicationState) {
        val ctx = ServiceLocator.applicationContext
        for (name in ctx.beanDefinitionNames) {
            val type = ctx.getType(name, false)?.let { ClassUtils.getUserClass(it) } ?: continue
            for (method in type.methods) {
                if (method.getAnnotation(OnApplicationState::class.java)?.value != reached) continue
                logger.info("$reached: calling $name.${method.name}()")
                try {
                    transactional { method.invoke(ctx.getBean(name)) }
                } catch (e: Exception) {
                    logger.error("Application state hook $name.${method.name} failed", (e as? InvocationTargetException)?.targetException ?: e)
                }
            }
        }
    }

    companion object : KLogging()
}
