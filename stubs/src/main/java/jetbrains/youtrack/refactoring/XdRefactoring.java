// Stand-in for the host's one-shot data migration; applyAll runs the lists of a refactoring container.
package jetbrains.youtrack.refactoring;

public abstract class XdRefactoring extends Refactoring {
    public static void applyAll(RefactoringContainer container) { RefactoringSupport.INSTANCE.applyAll(container); }
}
