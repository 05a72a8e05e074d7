/*
 * Records a failed export and logs it as soon as it is built. The constructor derives a readable
 * hub message from the exception. For a JAX-RS WebApplicationException it reads the response body;
 * for other exceptions it uses the exception's message.
 */
package jetbrains.youtrack.ring.export

import com.google.gson.JsonParser

import javax.ws.rs.WebApplicationException

import jetbrains.youtrack.api.ring.HubExportResult
import jetbrains.youtrack.ring.persistence.persistentLog

class FailureExportResult(override val message: String,
                          override val exception: Exception) : HubExportResult {
    override val hasError = true
    override val hubUuid: String? = null
    /**
     * This is set before the init block runs, because Kotlin runs initializers in declaration
     * order.
     */
    val hubMessage: String? = when(exception) {
        is WebApplicationException -> tryToParseJson(exception.response.readEntity(String::class.java))
        else -> exception.message
    }

    init {
        persistentLog.warn(message, exception)
        // The value is null when a non-web exception has no message.
        if (hubMessage != null)
            persistentLog.warn(hubMessage)
    }

    private fun tryToParseJson(message: String): String {
        try {
            // Only text starting with "{" is parsed. Any parse or lookup failure falls back to the
            // raw text.
            if (message.startsWith("{")) {
                val element = JsonParser().parse(message).getAsJsonObject()
                return "Error code ${element.get("error_code")}: ${element.get("error_description")}"
            }
        } catch(e: Exception){/*ignore*/}
        return message
    }
}
