/*
 * Spring configuration exposing a RefactoringList bean whose only entry is a single
 * RefactoringCleanUpAllRingData instance.
 */
package jetbrains.youtrack.ring.refactoring

import jetbrains.youtrack.refactoring.RefactoringList
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
open class PluggedRingRefactoringConfiguration {
    @Bean
    open fun ringPluggedRefactoringsList(): RefactoringList {
        return RefactoringList().apply {
            refactorings = arrayListOf(
                RefactoringCleanUpAllRingData())
        }
    }
}
