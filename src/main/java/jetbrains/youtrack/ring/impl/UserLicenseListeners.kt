/*
 * Gathers every UserLicenseListener bean into one injectable list.
 */
package jetbrains.youtrack.ring.impl

import jetbrains.youtrack.api.ring.UserLicenseListener

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component
open class UserLicenseListeners() {
    /**
     * With required = false, the empty default stays when no listener bean exists.
     */
    @Autowired(required = false)
    var listeners: List<UserLicenseListener> = listOf()
}
