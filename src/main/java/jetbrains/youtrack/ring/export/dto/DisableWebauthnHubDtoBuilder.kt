/*
 * Builds a user update payload that only marks the WebAuthn device as disabled.
 */
package jetbrains.youtrack.ring.export.dto

import jetbrains.jetpass.rest.dto.UserJSON
import jetbrains.jetpass.rest.dto.WebauthnDeviceJSON
import jetbrains.youtrack.core.persistent.user.XdUser

class DisableWebauthnHubDtoBuilder : HubDtoBuilder<XdUser, UserJSON> {

    /**
     * The user argument is unused; each call returns an identical payload.
     */
    override fun build(entity: XdUser): UserJSON {
        return UserJSON().apply {
            webauthnDevice = WebauthnDeviceJSON().apply {
                enabled = false
            }
        }
    }
}
