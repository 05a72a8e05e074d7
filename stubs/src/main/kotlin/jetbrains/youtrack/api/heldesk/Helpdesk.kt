// Stand-in for the host's helpdesk services: reporters' restricted projects and merging of duplicate reporters.
package jetbrains.youtrack.api.heldesk

import jetbrains.youtrack.api.user.userMergeHandlers
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.toList
import kotlinx.dnq.util.hasChanges

private val XdUser.helpdeskRestrictedProjects: XdMutableQuery<XdProject> by xdLink0_N(XdProject, onTargetDelete = OnDeletePolicy.CLEAR)

val projectReportersProvider = ProjectReportersProvider()

class ProjectReportersProvider {
    fun getRestrictedProjects(user: XdUser): XdQuery<XdProject> = user.helpdeskRestrictedProjects

    fun isRestrictedProjectsUpdated(user: XdUser): Boolean = user.hasChanges(XdUser::helpdeskRestrictedProjects)

    fun setRestrictedProjects(user: XdUser, projects: Iterable<XdProject>) {
        val current = user.helpdeskRestrictedProjects
        val wanted = projects.toSet()
        current.toList().filter { it !in wanted }.forEach { current.remove(it) }
        (wanted - current.toList().toSet()).forEach { current.add(it) }
    }
}

val helpdeskReporterService = HelpdeskReporterService()

class HelpdeskReporterService {
    fun mergeReporter(source: XdUser, target: XdUser) = userMergeHandlers.merge(source, target)
}
