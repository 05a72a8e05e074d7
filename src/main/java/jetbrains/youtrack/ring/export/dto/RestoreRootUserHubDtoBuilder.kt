/*
 * Builds the Hub user for a restored root user. The user is always unbanned and gets a single
 * login detail from the shared builder. The login is copied only when withLogin is true.
 */
package jetbrains.youtrack.ring.export.dto

import jetbrains.jetpass.rest.dto.UserJSON
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.ring.export.userDetailJsonBuilder

class RestoreRootUserHubDtoBuilder(private val withLogin: Boolean = false) : HubDtoBuilder<XdUser, UserJSON> {

    override fun build(entity: XdUser): UserJSON {
        return UserJSON().also {
            if (withLogin) {
                it.login = entity.login
            }
            it.banned = false
            it.details = setOf(
                userDetailJsonBuilder.getLoginUserDetailsJSON(entity)
            )
        }
    }
}
