/*
 * Spring component that lists the Ring-context refactorings as instances in a fixed order.
 */
package jetbrains.youtrack.ring.refactoring

import javax.annotation.PostConstruct

import jetbrains.youtrack.refactoring.RingContextRefactoringList

import org.springframework.stereotype.Component

@Component
class RingContextRefactoringListImpl : RingContextRefactoringList(0) {

    /**
     * Runs once Spring has built the bean, so the refactorings list stays unset until then. A new
     * refactoring must be added to this list to be included.
     */
    @PostConstruct
    fun init() {
        refactorings = listOf(
                RefactoringBundlesWithRegisteredUsers(),
                RefactoringDropUpsourceDashboardWidgets(),
                RefactoringDropUpsourcePerProjectWidgets(),
                RefactoringRemapProjects(),
                RefactoringSyncEmailIsVerified(),
                RefactoringRenameReporterToIssueCreator2(),
                RefactoringMergeReportersWithSameEmails(),
                RefactoringImportRolesFromHub(),
                RefactoringExport2FAUsersData(),
                RefactoringSyncSMTPDefaults(),
                RefactoringFixKonnectorService()
        )
    }
}
