// Stand-in for the host's security extension points implemented or injected by the module.
package jetbrains.youtrack.api.security

interface RootRestorer {
    fun restoreRoot(password: String)
}

interface SecurityCacheInvalidator {
    fun invalidateAll()
}
