// Stand-in for the host's main module helpers: init state, release date and small collection extensions.
package jetbrains.charisma.main

import java.util.Calendar
import java.util.GregorianCalendar
import jetbrains.charisma.main.config.ConfigurationParameter
import jetbrains.youtrack.api.application.ApplicationState
import jetbrains.youtrack.config.applicationStateHolder

object YouTrackInit {
    @JvmStatic
    fun isInitFinished(): Boolean = applicationStateHolder.get() >= ApplicationState.STARTED
}

val applicationReleaseDateManager = ApplicationReleaseDateManager()

class ApplicationReleaseDateManager {
    val releaseDateAsCalendar: Calendar
        get() {
            val (y, m, d) = (ConfigurationParameter.getParameter("jetbrains.youtrack.releaseDate") ?: "2024-10-01")
                .split("-").map { it.toInt() }
            return GregorianCalendar(y, m - 1, d)
        }
}

fun Iterable<*>.isEmpty(): Boolean = !iterator().hasNext()

fun Iterable<*>?.isNotEmpty(): Boolean = this != null && iterator().hasNext()

val Iterable<*>.size: Int get() = if (this is Collection<*>) this.size else count()
