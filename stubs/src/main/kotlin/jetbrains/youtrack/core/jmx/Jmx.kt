// Stand-in for the host's JMX marker: the MBean type under which a managed resource is exported.
package jetbrains.youtrack.core.jmx

@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class ManagedResourceType(val value: String)
