/*
 * Mirrors Hub user events into local users and notifies local listeners about some field changes.
 * Added events sync the user and drop the event on a data-integrity violation. Updated events
 * re-sync first, including the locale only when a nested locale change is present. They then call
 * organization-membership or license listeners when those fields changed, but only for a user the
 * local uuid resolver finds.
 */
package jetbrains.youtrack.ring.listeners.hub


import jetbrains.charisma.persistent.hubUuidResolver
import jetbrains.exodus.database.exceptions.DataIntegrityViolationException
import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.api.event.AggregationChange
import jetbrains.jetpass.api.event.Event
import jetbrains.youtrack.ring.impl.OrganizationMembershipListeners
import jetbrains.youtrack.ring.impl.UserLicenseListeners
import jetbrains.youtrack.ring.sync.RingUser
import jetbrains.youtrack.spring.runtime.ServiceLocator

import mu.KLogging

class UserHubEventListener : FilteringHubEventListener<User>(false) {
    override fun handleAdded(event: Event) {
        try {
            RingUser(event.targetId).resolveAndSync()
        } catch (e: DataIntegrityViolationException) {
            logger.debug("UniqueIndexViolation on user creation event handling, dropping event")
        }
    }

    override fun handleUpdated(event: Event) {
        val user = RingUser(event.targetId)
        // Locale counts only when it appears as a child of an AggregationChange; see
        // hasLocaleChanges.
        if (event.hasLocaleChanges) {
            user.resolveAndSyncWithLocale()
        } else {
            user.resolveAndSync()
        }

        if (event.changes.any { it.fieldName == "transitiveOrganizations" }) {
            // If the uuid resolves to no local user, no organization listener is called.
            hubUuidResolver.resolveUser(event.targetId)?.let { user ->
                ServiceLocator.getBean<OrganizationMembershipListeners>()
                    .organizationMembershipListeners.forEach { it.organizationsChanged(user) }
            }
        }
        if (event.changes.any { it.fieldName == "licenses" }) {
            // Likewise, license listeners run only for a user the resolver finds.
            hubUuidResolver.resolveUser(event.targetId)?.let { user ->
                ServiceLocator.getBean<UserLicenseListeners>()
                    .listeners.forEach { it.licenseChanged(user) }
            }
        }
    }

    /**
     * A change named "locale" at the top level, outside an AggregationChange, does not set this
     * flag.
     */
    private val Event.hasLocaleChanges: Boolean
        get() = changes.any { change ->
            change is AggregationChange && change.childChanges.any { it.fieldName == "locale" }
        }

    companion object : KLogging()
}
