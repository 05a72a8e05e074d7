// Stand-in for the host's REST access check.
package jetbrains.charisma.persistent.security

import javax.ws.rs.ForbiddenException

fun assertAccess(allowed: Boolean) {
    if (!allowed) throw ForbiddenException("Access denied")
}
