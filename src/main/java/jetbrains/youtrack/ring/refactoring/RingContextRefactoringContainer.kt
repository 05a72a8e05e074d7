/*
 * Spring component that holds every injected RingContextRefactoringList bean as one refactoring
 * container, exposed under a fixed display name.
 */
package jetbrains.youtrack.ring.refactoring

import jetbrains.youtrack.refactoring.RefactoringContainer
import jetbrains.youtrack.refactoring.RingContextRefactoringList
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component
open class RingContextRefactoringContainer : RefactoringContainer {
    @Autowired
    override lateinit var refactoringLists: List<RingContextRefactoringList>
    override val name: String = "Hub context aware refactorings"
}
