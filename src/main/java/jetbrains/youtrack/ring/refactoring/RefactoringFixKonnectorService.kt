package jetbrains.youtrack.ring.refactoring

import java.util.Locale
import jetbrains.youtrack.refactoring.XdRefactoring
import jetbrains.youtrack.ring.persistence.ringSettings
import jetbrains.youtrack.ring.sync.service.KonnectorService
import jetbrains.youtrack.spring.runtime.ServiceLocator

class RefactoringFixKonnectorService : XdRefactoring() {
    override fun apply() {
        if (ringSettings.konnectorServiceId == "service-is-disabled") {
            // Bean name is the simple class name with a lower-case first letter
            val name = KonnectorService::class.java.simpleName
            (ServiceLocator.getBean(name.take(1).lowercase(Locale.ROOT) + name.drop(1)) as KonnectorService)
                    .register()
        }
        markApplied()
    }
}
