package jetbrains.youtrack.ring.listeners

import jetbrains.youtrack.spring.runtime.ServiceLocator
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

// Resolved from the service locator by the property name on every access
val bundleRestClient: BundleRestClient by object : ReadOnlyProperty<Any?, BundleRestClient> {
    override fun getValue(thisRef: Any?, property: KProperty<*>): BundleRestClient {
        return ServiceLocator.getBean(property.name) as BundleRestClient
    }
}
