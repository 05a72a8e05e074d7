/*
 * Registers the KonnectorService bean when the Ring settings hold the disabled marker as its
 * service id, then marks the refactoring applied whether or not registration ran.
 */
package jetbrains.youtrack.ring.refactoring

import jetbrains.youtrack.refactoring.XdRefactoring
import jetbrains.youtrack.ring.persistence.ringSettings
import jetbrains.youtrack.ring.sync.service.KonnectorService
import jetbrains.youtrack.spring.runtime.ServiceLocator

class RefactoringFixKonnectorService : XdRefactoring() {
    override fun apply() {
        if (ringSettings.konnectorServiceId == KonnectorService.SERVICE_IS_DISABLED) {
            ServiceLocator.getBean<KonnectorService>()
                    .register()
        }
        markApplied()
    }
}
