// Stand-in for the host's service locator: bean look-up by name over the running Spring context; getBean<T>() takes the class's bean name.
package jetbrains.youtrack.spring.runtime

import org.springframework.context.ApplicationContext

object ServiceLocator {
    @Volatile
    private var context: ApplicationContext? = null

    val applicationContext: ApplicationContext
        get() = context ?: throw IllegalStateException("ServiceLocator has no application context yet")

    fun setContext(ctx: ApplicationContext?) {
        context = ctx
    }

    fun getBean(name: String): Any = applicationContext.getBean(name)

    // beans are named after their class, with a lowercase first letter
    inline fun <reified T : Any> getBean(): T = getBean(T::class.java.simpleName.replaceFirstChar { it.lowercase() }) as T
}

interface ServiceLocatorListener {
    fun onAfterInit()
}
