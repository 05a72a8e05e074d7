/*
 * Sends a user update to Hub when a profile changes, building the DTO from the old profile's user
 * and updating the current profile's user.
 */
package jetbrains.youtrack.ring.listeners.db

import jetbrains.youtrack.persistent.XdUserProfile
import jetbrains.youtrack.ring.export.dto.UpdateUserHubDtoBuilder
import jetbrains.youtrack.ring.export.hubAdapterFactory
import kotlinx.dnq.util.hasChanges

class UserProfileEntityListener : HubReplicatingEntityAdapter<XdUserProfile>() {
    override fun updated(old: XdUserProfile, current: XdUserProfile) {
        hubAdapterFactory.getUserAdapter(UpdateUserHubDtoBuilder(old.user)).update(current.user)
    }

    /**
     * Only a locale change counts for Hub; other profile edits return false.
     */
    override fun areChangesInterestingForHub(old: XdUserProfile, current: XdUserProfile): Boolean =
            old.hasChanges(XdUserProfile::locale)

}
