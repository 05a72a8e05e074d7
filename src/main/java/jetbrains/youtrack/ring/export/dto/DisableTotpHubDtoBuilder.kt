/*
 * Builds a user update payload that only switches two-factor TOTP authentication off.
 */
package jetbrains.youtrack.ring.export.dto

import jetbrains.jetpass.rest.dto.TwoFactorAuthenticationJSON
import jetbrains.jetpass.rest.dto.UserJSON
import jetbrains.youtrack.core.persistent.user.XdUser

class DisableTotpHubDtoBuilder : HubDtoBuilder<XdUser, UserJSON> {

    /**
     * The entity argument is never read, so every user yields the same payload.
     */
    override fun build(entity: XdUser): UserJSON {
        return UserJSON().apply {
            twoFactorAuthentication = TwoFactorAuthenticationJSON().apply {
                enabled = false
            }
        }
    }
}
