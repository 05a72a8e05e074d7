// Stand-in for the host's web layer: the current request holder and the bean container of the local scope.
package jetbrains.youtrack.spring.controller

import javax.servlet.http.HttpServletRequest
import jetbrains.youtrack.spring.runtime.ServiceLocator
import org.springframework.context.ApplicationContext

object BaseApplication {
    private val request = ThreadLocal<HttpServletRequest?>()

    @JvmStatic
    fun getRequest(): HttpServletRequest? = request.get()

    @JvmStatic
    fun setRequest(value: HttpServletRequest?) = request.set(value)
}

open class BeanContainer(private val context: () -> ApplicationContext) {
    fun getBean(name: String): Any = context().getBean(name)
}

object WebLocalScope {
    val container = BeanContainer { ServiceLocator.applicationContext }
}
