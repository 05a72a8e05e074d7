// Stand-in for the host's data migration base: named, optionally applicable, marked applied in the store.
package jetbrains.youtrack.refactoring;

import mu.KLogger;
import mu.KotlinLogging;

public abstract class Refactoring {
    private final KLogger logger = KotlinLogging.INSTANCE.logger(getClass().getName());

    protected KLogger getLogger() { return logger; }

    public String getName() { return getClass().getSimpleName(); }

    public boolean shouldApply() { return true; }

    public abstract void apply();

    public void markApplied() { RefactoringSupport.INSTANCE.markApplied(this); }
}
