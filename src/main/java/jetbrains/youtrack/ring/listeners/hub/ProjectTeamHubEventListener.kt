/*
 * Reacts only to Hub team updates, re-syncing the team with the event's target id through
 * RingTeam.
 */
package jetbrains.youtrack.ring.listeners.hub

import jetbrains.jetpass.api.authority.ProjectTeam
import jetbrains.jetpass.api.event.Event
import jetbrains.youtrack.ring.sync.RingTeam

class ProjectTeamHubEventListener : FilteringHubEventListener<ProjectTeam>(false) {
    override fun handleUpdated(event: Event) {
        RingTeam(event.targetId).resolveAndSync()
    }
}
