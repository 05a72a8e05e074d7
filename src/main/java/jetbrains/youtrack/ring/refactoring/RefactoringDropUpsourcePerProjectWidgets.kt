/*
 * Removes Upsource widgets, those whose id or directive starts with "widget-upsource-", from the
 * dashboards of non-global Ring projects and writes each filtered dashboard back. Each doAction
 * call handles one page of projects inside a transaction under a temporary server principal and
 * returns the next cursor. convertProject parses, filters and updates one project, logging its own
 * failures so the rest of the batch continues.
 */
package jetbrains.youtrack.ring.refactoring

import jetbrains.jetpass.api.security.Project
import jetbrains.jetpass.client.Filter
import jetbrains.jetpass.client.accounts.Partial
import jetbrains.jetpass.rest.dto.ProjectJSON
import jetbrains.youtrack.core.security.principalManager
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.persistent.XdUndefinedUser
import jetbrains.youtrack.ring.client.ringApi
import mu.KLogging

class RefactoringDropUpsourcePerProjectWidgets : WidgetConversionRefactoring() {
    override fun doAction(cursor: Long, batchSize: Long): Long {
        // Counts every project on the page, including skipped ones, so the cursor moves past them;
        // stays 0 if the fetch fails, returning the same cursor.
        var fetched = 0
        try {
            transactional {
                principalManager.setTemporaryServerPrincipal(XdUndefinedUser.get())
                try {
                    retry {
                        // With cursor 100 and batchSize 50, this asks for projects 100 through
                        // 149.
                        ringApi.ringClient.projectClient.getProjectPage(Filter().skip(cursor.toInt()).top(batchSize.toInt()), PARTIAL)
                    }.items.also { fetched = it.size }
                            .filter { !it.isGlobal!! }
                            .filterNot { it.dashboard == null }
                            .forEach {
                                convertProject(it)
                            }
                } finally {
                    // Runs in finally so the principal is cleared even when fetching or converting
                    // throws.
                    principalManager.unsetTemporaryServerPrincipal()
                }
            }
        } catch (e: Exception) {
            logger.warn("Failed to remove upsource widgets", e)
        }
        return cursor + fetched
    }

    private fun convertProject(project: Project) {
        try {
            @Suppress("UNCHECKED_CAST")
            val dashboard = mapper.readValue<MutableMap<*, *>>(project.dashboard, MutableMap::class.java) as MutableMap<String, Any?>
            val widgets = dashboard["widgets"] as List<*>
            val filteredWidgets = widgets
                .filter { it is MutableMap<*, *> && !(it.get("id").toString().startsWith("widget-upsource-") || it.get("directive").toString().startsWith("widget-upsource-")) }
            val newProject = ProjectJSON()
            dashboard["widgets"] = filteredWidgets
            newProject.dashboard = mapper.writeValueAsString(dashboard)
            retry {
                ringApi.ringClient.projectClient.updateProject(project.id!!, newProject)
            }
        } catch (e: Exception) {
            logger.warn("Failed to remove upsource widgets", e)
            logger.warn("Offending dashboard: ${project.dashboard}")
        }
    }

    /**
     * PARTIAL requests just the id, global flag and dashboard, the only fields read here.
     */
    companion object : KLogging() {
        private val PARTIAL: Partial<Partial.Project> = Partial.project(Partial.Project.ID,
                Partial.Project.GLOBAL,
                Partial.Project.DASHBOARD)
    }
}
