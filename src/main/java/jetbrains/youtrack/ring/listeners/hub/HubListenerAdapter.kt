/*
 * No-op implementation of every Listener callback, so subclasses override only the ones they need.
 */
package jetbrains.youtrack.ring.listeners.hub

import jetbrains.jetpass.api.IdItem
import jetbrains.jetpass.api.event.Event
import jetbrains.jetpass.dao.api.Listener

@Suppress("MemberVisibilityCanPrivate")
open class HubListenerAdapter<T : IdItem> : Listener<T> {
    override fun updated(updated: Event) {}

    override fun added(added: Event) {}

    override fun removed(removed: Event) {}
}
