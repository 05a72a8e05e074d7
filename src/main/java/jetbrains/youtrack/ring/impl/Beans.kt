/*
 * String constants holding fixed identifiers for the hub service and global project.
 */
package jetbrains.youtrack.ring.impl

val hubServiceUuid = "0-0-0-0-0"

val hubGlobalProjectUuid = "0"
