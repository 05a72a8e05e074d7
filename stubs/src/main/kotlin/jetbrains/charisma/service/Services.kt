// Stand-in for the host's user services: root and guest look-up, unique names and general user profiles.
package jetbrains.charisma.service

import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.persistent.XdUserProfile
import jetbrains.youtrack.persistent.profile
import kotlinx.dnq.query.asSequence

object UniqueNameUtil {
    fun generateUniqueName(base: String, isUnique: (String) -> Boolean): String =
        generateSequence(1) { it + 1 }.map { if (it == 1) base else "$base $it" }.first(isUnique)
}

object UserService {
    val root: XdUser get() = XdUser.findRoot() ?: throw IllegalStateException("There is no root user")
    val guest: XdUser get() = checkGuest() ?: throw IllegalStateException("There is no guest user")

    fun checkGuest(): XdUser? = XdUser.all().asSequence().firstOrNull { it.isGuest }
}

val userService: UserService
    @JvmName("userServiceValue") get() = UserService

fun getUserService(): UserService = UserService

val userProfileService = UserProfileService()

class UserProfileService {
    fun getGeneralUserProfile(user: XdUser): XdUserProfile = user.profile
}
