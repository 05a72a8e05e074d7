/*
 * Stores, in one transient-store entity, whether this installation is a bundle distribution. The
 * flag is filled from the configuration parameter jetbrains.youtrack.hub.bundleDistribution.
 * isBundleDistribution reads it in its own transactional block and gives false while no entity
 * exists.
 */
package jetbrains.youtrack.ring.persistence

import jetbrains.charisma.main.config.ConfigurationParameter
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.core.transactional
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.xdBooleanProp

// Settings of the bundle distribution (YouTrack shipped with its own Hub and configurator)
class XdRingBundleSettings(entity: Entity) : XdEntity(entity) {

    companion object : XdNaturalEntityType<XdRingBundleSettings>("RingBundleSettings", TransientStoreContainer) {
        fun getOrCreate(): XdRingBundleSettings = all().firstOrNull() ?: new()

        val isBundleDistribution: Boolean
            get() = transactional { all().firstOrNull()?.bundleDistribution ?: false }
    }

    var bundleDistribution by xdBooleanProp()

    fun updateFromConfigurationProperties() {
        // A missing parameter leaves the stored flag unchanged. Any value other than true, in any
        // letter case, sets it to false.
        ConfigurationParameter.getParameter("jetbrains.youtrack.hub.bundleDistribution")?.let { bundleDistribution = it.toBoolean() }
    }
}
