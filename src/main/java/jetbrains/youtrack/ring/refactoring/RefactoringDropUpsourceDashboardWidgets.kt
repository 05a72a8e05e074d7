/*
 * Removes Upsource widgets from Hub dashboards, one page per doAction call. Each call fetches
 * dashboards from the Hub client starting at the cursor, keeping only their id and data, and
 * passes each to migrateDashBoard. That method drops every widget whose id or directive starts
 * with "widget-upsource-", and the result is sent back to Hub. The work runs in a transaction
 * under a temporary server principal. Errors are logged, not rethrown, and the cursor advances by
 * the number of dashboards fetched.
 */
package jetbrains.youtrack.ring.refactoring

import jetbrains.jetpass.client.Filter
import jetbrains.jetpass.client.accounts.Partial
import jetbrains.jetpass.rest.dto.DashboardJSON
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.principalManager
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.persistent.XdUndefinedUser
import jetbrains.youtrack.ring.client.ringApi
import mu.KLogging

class RefactoringDropUpsourceDashboardWidgets : WidgetConversionRefactoring() {
    companion object : KLogging() {
        /**
         * Asks Hub for only the id and data fields of each dashboard.
         */
        internal val PARTIAL = Partial.dashboard(Partial.Dashboard.ID, Partial.Dashboard.DATA)
    }

    /**
     * An unset property gives null, and toBoolean turns it into false, so the step is skipped by
     * default.
     */
    override fun shouldApply() = System.getProperty("jetbrains.youtrack.dropUpsourceWidgets").toBoolean()

    /**
     * Returns the next cursor; for example, cursor 200 with a 37-item page returns 237, while a
     * failed fetch leaves fetched at 0 and returns 200.
     */
    override fun doAction(cursor: Long, batchSize: Long): Long {
        var fetched = 0
        try {
            transactional {
                val user: XdUser = XdUndefinedUser.get()

                try {
                    // The finally block below clears this principal even when a fetch or update
                    // throws.
                    principalManager.setTemporaryServerPrincipal(user)

                    val filter = Filter().skip(cursor.toInt()).top(batchSize.toInt())
                    val page = retry { ringApi.ringClient.dashboardClient.getDashboardPage(filter, PARTIAL) }

                    // This is set before any update, so an update failure still advances the
                    // cursor past the whole page.
                    fetched = page.items.size
                    page.items.forEach { dashboard ->
                        val json = DashboardJSON().apply {
                            id = dashboard.id
                            data = dashboard.data
                        }

                        val migrated = migrateDashBoard(json)
                        retry { ringApi.ringClient.dashboardClient.updateDashboard(dashboard.id, migrated) }
                    }
                } finally {
                    principalManager.unsetTemporaryServerPrincipal()
                }
            }
        } catch (e: Exception) {
            logger.warn("Failed to remove upsource widgets", e)
        }

        return cursor + fetched
    }

    /**
     * Mutates and returns the same object. If the data cannot be parsed, or "widgets" is missing
     * or not a list, the data is left unchanged.
     */
    internal fun migrateDashBoard(dashboard: DashboardJSON): DashboardJSON {
        try {
            @Suppress("UNCHECKED_CAST")
            val map = mapper.readValue(dashboard.data, Map::class.java) as MutableMap<String, Any?>
            val widgets = map["widgets"] as? MutableList<*> ?: return dashboard

            // keep only map widgets that are not Upsource widgets
            map["widgets"] = widgets.filter {
                // Non-map entries are dropped. A null id or directive becomes "null", so it does
                // not match the prefix and that widget is kept.
                it is MutableMap<*, *> && with(it) {
                    !this["id"].toString().startsWith("widget-upsource-") && !this["directive"].toString().startsWith("widget-upsource-")
                }
            }
            dashboard.data = mapper.writeValueAsString(map)
        } catch (e: Exception) {
            logger.warn("Failed to remove upsource widgets", e)
            logger.warn("Offending dashboard: ${dashboard.data}")
        }
        return dashboard
    }
}
