// Stand-in for the host's local-scope helpers: scope-aware beans and lazily evaluated property delegates.
package jetbrains.youtrack.api.webr

import kotlin.reflect.KProperty
import jetbrains.exodus.database.TransientStoreSession
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.spring.controller.BeanContainer

interface ContainerAware {
    val container: BeanContainer

    fun <T> transactionalInScope(block: (TransientStoreSession) -> T): T = transactional(block)
}

class LocalScopedDelegate<T>(private val provider: () -> T) {
    operator fun getValue(thisRef: Any?, property: KProperty<*>): T = provider()
}
