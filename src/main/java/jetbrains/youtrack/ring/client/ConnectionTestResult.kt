/*
 * Describes the outcome of a Hub connection check as a success flag plus a message, which is
 * available either as a localizer key or as fixed English text. The companion holds one preset per
 * known outcome, and only OK is marked successful.
 */
package jetbrains.youtrack.ring.client

import jetbrains.youtrack.core.l10n.localizer

data class ConnectionTestResult(
    val isSuccessful: Boolean,
    private val localizedMessageId: String,
    private val message: String
) {
    /**
     * Uses a single message as both key and text. A null message becomes an empty string for both,
     * so getMessage(true) then looks up the raw text as a key.
     */
    constructor(successful: Boolean, message: String?) : this(successful, message ?: "", message ?: "")

    /**
     * With localized set, localizedMessageId goes through localizer.localizedMsg; otherwise the
     * plain text is returned, e.g. "Empty Hub URL" for EMPTY_URL.
     */
    fun getMessage(localized: Boolean): String = if (localized) localizer.localizedMsg(localizedMessageId) else message

    /**
     * Always uses the unlocalized text, giving "[Message: Active and working, isSuccessful: true]"
     * for OK.
     */
    override fun toString(): String = "[Message: " + getMessage(false) + ", isSuccessful: " + isSuccessful + "]"

    companion object {
        /**
         * Presets are shared instances. Data-class equality compares flag, key and text, so a
         * result built with the same three values equals its preset.
         */
        val NOT_YET_DEFINED = ConnectionTestResult(false, "ConnectionTestResult.Not_yet_defined", "Not yet defined")
        val EMPTY_URL = ConnectionTestResult(false, "ConnectionTestResult.Empty_Hub_URL", "Empty Hub URL")
        val MALFORMED_URL = ConnectionTestResult(false, "ConnectionTestResult.Malformed_Hub_URL", "Malformed Hub URL")
        val UNKNOWN_HOST = ConnectionTestResult(false, "ConnectionTestResult.Unknown_host_in_Hub_URL", "Unknown host in Hub URL")
        val CANT_CONNECT = ConnectionTestResult(false, "ConnectionTestResult.Can_t_connect_to_Hub", "Can't connect to Hub")
        val TIMEOUT = ConnectionTestResult(false, "ConnectionTestResult.Connection_to_Hub_timed_out", "Connection to Hub timed out")
        val WRONG_URL = ConnectionTestResult(false, "ConnectionTestResult.Wrong_Hub_URL", "Wrong Hub URL")
        val FORBIDDEN_URL = ConnectionTestResult(false, "ConnectionTestResult.Connection_to_this_Hub_instance_is_not_allowed", "Connection to this Hub instance is not allowed")
        val SERVICE_NOT_TRUSTED = ConnectionTestResult(false, "ConnectionTestResult.YouTrack_isn_t_trusted_in_Hub", "YouTrack isn't trusted in Hub")
        val SERVICE_NOT_REGISTERED = ConnectionTestResult(false, "ConnectionTestResult.YouTrack_is_not_registered_in_Hub", "YouTrack is not registered in Hub")
        val SERVICE_WRONG_SECRET = ConnectionTestResult(false, "ConnectionTestResult.YouTrack_is_registered_in_Hub_but_its_service_ID_and_secret_do_not_match", "YouTrack is registered in Hub but its service ID and secret do not match")
        val OK = ConnectionTestResult(true, "ConnectionTestResult.Active_and_working", "Active and working")
    }
}
