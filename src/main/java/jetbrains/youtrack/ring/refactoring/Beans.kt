/*
 * Exposes the ring context refactoring container, calling ServiceLocator.getBean on every read.
 */
package jetbrains.youtrack.ring.refactoring

import jetbrains.youtrack.spring.runtime.ServiceLocator

/**
 * The cast throws if getBean returns null or another type.
 */
val ringContextRefactoringContainer: RingContextRefactoringContainer get() = ServiceLocator.getBean("ringContextRefactoringContainer") as RingContextRefactoringContainer
