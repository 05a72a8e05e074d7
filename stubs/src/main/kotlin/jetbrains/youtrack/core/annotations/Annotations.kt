// Stand-in for the host's marker annotations: local bean scope and the workflow API markers.
package jetbrains.youtrack.core.annotations

@Target(AnnotationTarget.CLASS, AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class LocalScoped

enum class ApiScope { WORKFLOW }

@Retention(AnnotationRetention.RUNTIME)
annotation class ApiClass(val disableExtensionPropertiesSearch: Boolean = false)

@Retention(AnnotationRetention.RUNTIME)
annotation class ApiJsDocIgnore

@Retention(AnnotationRetention.RUNTIME)
annotation class ApiMethod(val scope: ApiScope)

@Retention(AnnotationRetention.RUNTIME)
annotation class ApiPropertyAccess(val scope: ApiScope)

@Retention(AnnotationRetention.RUNTIME)
annotation class ApiProperty(val access: ApiPropertyAccess)
