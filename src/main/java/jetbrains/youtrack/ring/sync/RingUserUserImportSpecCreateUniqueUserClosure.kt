/*
 * Fills a new XdUser with the given login, email and full name, then has PasswordGenerator
 * generate a password for it.
 */
package jetbrains.youtrack.ring.sync

import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.user.PasswordGenerator

/**
 * Email may be null and is assigned as is; login and full name are non-null.
 */
internal class RingUserUserImportSpecCreateUniqueUserClosure(private val uniqueLogin: String, private val email: String?, private val fullName: String) : (XdUser) -> Unit {

    override fun invoke(newUser: XdUser) {
        newUser.login = uniqueLogin
        newUser.email = email
        newUser.fullName = fullName
        PasswordGenerator.generateFor(newUser)
    }
}
