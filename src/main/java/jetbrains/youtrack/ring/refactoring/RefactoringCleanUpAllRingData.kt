/*
 * Clears every stored Hub identifier from local data, but only when the
 * "jetbrains.youtrack.ring.clearLinks" configuration parameter is present. apply logs an audit
 * entry, then walks user groups, users, projects and roles in batches of 100, setting each hubUuid
 * to null, and deletes the messages of the Hub export log profile. Permissions and the application
 * metadata follow last, each cleared directly and logged.
 */
package jetbrains.youtrack.ring.refactoring

import jetbrains.charisma.main.config.ConfigurationParameter
import jetbrains.charisma.persistent.xdApplicationMetaData
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdRole
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.refactoring.XdRefactoring
import jetbrains.youtrack.refactoring.processInBatches
import jetbrains.youtrack.refactoring.processInBatchesReducingSequence
import jetbrains.youtrack.ring.persistence.ringSettings
import jetbrains.youtrack.ring.ringAuditLog
import jetbrains.youtrack.ring.hubUuid
import mu.KLogging

class RefactoringCleanUpAllRingData : XdRefactoring() {
    companion object : KLogging()

    override fun getName() = "Clean up all Hub mappings"

    /**
     * Only the presence of the parameter matters; any value, including an empty one, triggers the
     * cleanup.
     */
    override fun shouldApply() = ConfigurationParameter.getParameter("jetbrains.youtrack.ring.clearLinks") != null

    override fun apply() {
        ringAuditLog.log("Executing clear links refactoring. All Hub mappings will be cleared.")

        processInBatches(XdUserGroup.all(), "Removed Hub uuids from %d user group(s)", 100) {it.hubUuid = null}
        processInBatches(XdUser.all(), "Removed Hub uuids from %d user(s)", 100) {it.hubUuid = null}
        // Export log messages are deleted rather than having a field cleared, so the sequence
        // itself shrinks while it is processed.
        processInBatchesReducingSequence(ringSettings.profile.messages,  "Removed %d message(s) from Hub export log", 100) { it.delete() }
        processInBatches(XdProject.all(), "Removed Hub uuids from %d projects", 100) {it.hubUuid = null}
        processInBatches(XdRole.all(), "Removed Hub uuids from %d roles", 100) {it.hubUuid = null}
        // Permission values are enum constants, so they are cleared in a single pass without
        // batching.
        Permission.values().forEach { it.hubUuid = null }
        logger.info("$name: Removed Hub uuids from ${Permission.values().size} permissions")
        xdApplicationMetaData.hubUuid = null
        logger.info("Removed Hub uuid from YouTrack metadata")
    }
}
