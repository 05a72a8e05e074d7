/*
 * Builds the detail DTOs exported for one user: a login entry first, then entries from each
 * registered factory in list order. The login entry holds the user's login, email, stored password
 * hash and salt, with origin service left null.
 */
package jetbrains.youtrack.ring.export.dto

import jetbrains.jetpass.auth.module.rest.client.json.LoginuserdetailsJSON
import jetbrains.jetpass.auth.module.rest.client.json.ShapasswordJSON
import jetbrains.jetpass.rest.dto.DetailsJSON
import jetbrains.youtrack.api.ring.HubExportUserDataFactory
import jetbrains.youtrack.core.persistent.user.XdUser
import mu.KLogging
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

/**
 * Bean responsible for building HubExport DetailJSON parts
 */
@Service
class UserDetailJsonBuilder {
    companion object : KLogging()

    /**
     * With required = false, the list stays empty when no factory beans exist, so only the login
     * entry is exported.
     */
    @Autowired(required = false)
    var userDataFactories: List<HubExportUserDataFactory> = emptyList()

    fun getUserDetails(user: XdUser): Iterable<DetailsJSON> {
        val details = arrayListOf<DetailsJSON>()
        details.add(getLoginUserDetailsJSON(user))

        details.addAll(userDataFactories.flatMap { it.getUserDetails(user) })

        return details
    }

    fun getLoginUserDetailsJSON(user: XdUser): LoginuserdetailsJSON {
        val details = LoginuserdetailsJSON()
        details.originService = null
        details.login = user.login
        details.email = ExportUserHubDtoBuilder.toEmailJson(user)
        details.password = ShapasswordJSON().apply {
            // Copies the stored hash and salt unchanged; nothing is rehashed.
            hashedValue = user.password
            salt = user.salt
        }
        return details
    }
}
