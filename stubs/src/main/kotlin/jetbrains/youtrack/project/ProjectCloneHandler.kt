// Stand-in for the host's project cloning extension point.
package jetbrains.youtrack.project

import jetbrains.youtrack.core.persistent.issue.XdProject

interface ProjectCloneHandler {
    val prerequisites: Prerequisites

    fun clone(source: XdProject, target: XdProject)

    enum class Prerequisites { NONE, FLUSH }
}
