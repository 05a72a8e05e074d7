// Stand-in for Xodus-DNQ's constraint violation exceptions, thrown by the in-memory store's flush.
package jetbrains.exodus.database.exceptions

import jetbrains.exodus.ExodusException

open class DataIntegrityViolationException(message: String?) : ExodusException(message)

class UserConstraintValidationException(message: String?) : DataIntegrityViolationException(message)

class RequiredPropertyUndefinedException(type: String, name: String) :
    DataIntegrityViolationException("Required field $name of $type is undefined")

class UniqueIndexViolationException(type: String, name: String, value: Any?) :
    DataIntegrityViolationException("$type.$name must be unique, but '$value' is already used")

class EntityRemovedInDatabaseException(type: String, id: String) : ExodusException("$type[$id] was removed")

class ConstraintsValidationException(val causes: List<DataIntegrityViolationException>) :
    DataIntegrityViolationException(causes.joinToString("; ") { it.message ?: it.javaClass.simpleName }) {
    constructor(vararg causes: DataIntegrityViolationException) : this(causes.toList())
}
