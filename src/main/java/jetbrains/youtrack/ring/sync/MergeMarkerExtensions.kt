/*
 * Stores, reads and removes a string marker per entity in the imported mergeMarkers map; the two
 * predicates match only the exact values "MERGE" and "DELETE".
 */
package jetbrains.youtrack.ring.sync

import jetbrains.youtrack.ring.mergeMarkers

import kotlinx.dnq.XdEntity

fun XdEntity.setMergeMarker(type: String) {
    mergeMarkers[this] = type
}

fun XdEntity.getMergeMarker(): String? {
    return mergeMarkers[this]
}

fun XdEntity.clearMergeMarker() {
    mergeMarkers.remove(this)
}

fun XdEntity.shouldBeMerged(): Boolean {
    return "MERGE" == mergeMarkers[this]
}

fun XdEntity.shouldBeDeleted(): Boolean {
    return "DELETE" == mergeMarkers[this]
}
