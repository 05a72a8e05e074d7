// Stand-in for the host's authentication extension point: managers asked in turn for a login and password.
package jetbrains.youtrack.authentication

import jetbrains.youtrack.core.persistent.user.XdUser

class LoginContext(val login: String?, val password: String?)

interface IAuthenticationManager {
    fun authorize(context: LoginContext): XdUser?
}
