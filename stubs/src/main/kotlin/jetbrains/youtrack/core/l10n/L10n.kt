// Stand-in for the host's localization objects and the localized logic exception.
package jetbrains.youtrack.core.l10n

val localizer = Localizer()

class LocalizationObject(val key: String, vararg val args: Any?) {
    val localizedMessage: String get() = localizer.localizedMsg(key, *args)
}

class LocalizedLogicException(val localization: LocalizationObject) : RuntimeException(localization.localizedMessage)
