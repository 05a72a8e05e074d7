/*
 * Keeps the Hub connection settings in one entity of the transient store: URLs, service id and
 * secret, Konnector and mobile service keys, and the enabled flag. get() returns the first stored
 * entity or creates it. updateFromConfigurationProperties writes configuration values straight
 * into the entity and opens no session of its own, so it relies on the caller's.
 */
package jetbrains.youtrack.ring.persistence

import jetbrains.charisma.main.config.ConfigurationParameter
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdStringProp

// Hub integration settings, one per database
class XdRingSettings(entity: Entity) : XdEntity(entity) {

    companion object : XdNaturalEntityType<XdRingSettings>("RingSettings", TransientStoreContainer) {
        /**
         * The profile link is declared with xdLink1, so a new entity is created together with its
         * XdExportLog. Without it, the required link would be empty.
         */
        fun get(): XdRingSettings = all().firstOrNull() ?: new { profile = XdExportLog.new() }
    }

    var enabled by xdBooleanProp()

    var url by xdStringProp()

    var internalUrl by xdStringProp()

    var serviceId by xdStringProp()

    var secret by xdStringProp()

    var konnectorKey by xdStringProp()

    var konnectorServiceId by xdStringProp()

    var ytMobileServiceKey by xdStringProp()

    var ytMobileServiceSecret by xdStringProp()

    var profile: XdExportLog by xdLink1(XdExportLog)

    // Takes the Hub settings given in the configuration; settings that are not given keep their stored values
    fun updateFromConfigurationProperties() {
        // internalUrl falls back to the hub.url parameter. With only hub.url given, url and
        // internalUrl both take its value; with neither given, both keep their stored values.
        ConfigurationParameter.getParameter("jetbrains.youtrack.hub.url")?.let { url = it }
        (ConfigurationParameter.getParameter("jetbrains.youtrack.hub.internalUrl")
                ?: ConfigurationParameter.getParameter("jetbrains.youtrack.hub.url"))?.let { internalUrl = it }
        ConfigurationParameter.getParameter("jetbrains.youtrack.hub.serviceId")?.let { serviceId = it }
        ConfigurationParameter.getParameter("jetbrains.youtrack.hub.serviceSecret")?.let { secret = it }
        ConfigurationParameter.getParameter("jetbrains.youtrack.hub.konnectorKey")?.let { konnectorKey = it }
        // Any value other than true, in any letter case, turns the integration off.
        ConfigurationParameter.getParameter("jetbrains.youtrack.hub.enabled")?.let { enabled = it.toBoolean() }
    }
}
