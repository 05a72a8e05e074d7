/*
 * Applies renames of hub profile attribute prototypes to stored custom profile attributes. For
 * each primitive change to the name field, every attribute still holding the old name gets the new
 * one, processed in batches.
 */
package jetbrains.youtrack.ring.listeners.hub

import jetbrains.jetpass.api.authority.profile.ProfileAttributePrototype
import jetbrains.jetpass.api.event.Event
import jetbrains.jetpass.api.event.PrimitiveChange
import jetbrains.youtrack.refactoring.processInBatches
import jetbrains.youtrack.ring.persistence.XdCustomProfileAttribute
import kotlinx.dnq.query.filter

class CustomAttributePrototypeHubEventListener : FilteringHubEventListener<ProfileAttributePrototype>(false) {
    override fun updated(event: Event) {
        event.changes.
            filterIsInstance<PrimitiveChange>().
            filter { it.fieldName == "name" }.
            forEach { change ->
                val log = "Custom attribute ${change.oldValue} has been renamed to ${change.newValue}, processed %d user profiles"
                // Matches on the old name; batches hold 1000 entries, and the %d in the log
                // message receives the processed count.
                XdCustomProfileAttribute.filter { it.name eq change.oldValue }.
                    processInBatches(log, 1000) { it.name = change.newValue }
            }
    }
}
