// Stand-in for the host's application API: thread toggles, application states and lifecycle listeners.
package jetbrains.youtrack.api.application

interface ThreadLocalToggle {
    fun isOn(): Boolean
    fun on()
    fun off()
}

open class BasicThreadLocalToggle : ThreadLocalToggle {
    private val flag = ThreadLocal.withInitial { false }
    override fun isOn(): Boolean = flag.get()
    override fun on() = flag.set(true)
    override fun off() = flag.set(false)
}

val ruleEngineDisabled: ThreadLocalToggle = BasicThreadLocalToggle()

val applicationStartupStateHolder = ApplicationStartupStateHolder()

fun <R> runWith(vararg toggles: ThreadLocalToggle, block: () -> R): R {
    val switched = toggles.filter { !it.isOn() }
    switched.forEach { it.on() }
    try {
        return block()
    } finally {
        switched.forEach { it.off() }
    }
}

enum class ApplicationState { NOT_STARTED, SPRING_INITIALIZED, HUB_INTEGRATION_STARTING, HUB_INTEGRATION_STARTED, STARTED, SHUTTING_DOWN }

@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class OnApplicationState(val value: ApplicationState)

interface AppLifecycleListener {
    fun start() {}
    fun stop() {}
}
