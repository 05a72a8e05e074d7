// Stand-in for the host's localization API: message containers, lazy message delegates and the server locale.
package jetbrains.youtrack.api.l10n

import java.util.Locale
import kotlin.properties.ReadOnlyProperty
import jetbrains.youtrack.core.l10n.localizer

interface LocalizationMessagesContainer

fun localize0(key: String): ReadOnlyProperty<Any?, () -> String> = ReadOnlyProperty { _, _ -> { localizer.localizedMsg(key) } }

val localizationService = LocalizationService()

class LocalizationService {
    fun changeLocale(locale: Locale) = localizer.setServerLocale(locale)
}
