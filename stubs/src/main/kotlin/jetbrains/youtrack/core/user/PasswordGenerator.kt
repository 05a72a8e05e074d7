// Stand-in for the host's password setter: hashes a given or generated password into the user (see XdUser.changePassword).
package jetbrains.youtrack.core.user

import jetbrains.youtrack.core.persistent.user.XdUser
import org.apache.commons.lang3.RandomStringUtils

object PasswordGenerator {
    fun setFor(user: XdUser, password: String) = user.changePassword(password)

    fun generateFor(user: XdUser): String = RandomStringUtils.randomAlphanumeric(20).also { user.changePassword(it) }
}
