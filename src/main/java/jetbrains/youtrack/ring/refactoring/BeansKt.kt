package jetbrains.youtrack.ring.refactoring

import jetbrains.youtrack.spring.runtime.ServiceLocator

fun getRingContextRefactoringContainer(): RingContextRefactoringContainer = ServiceLocator.getBean("ringContextRefactoringContainer") as RingContextRefactoringContainer
