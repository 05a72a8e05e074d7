package jetbrains.youtrack.ring.refactoring
