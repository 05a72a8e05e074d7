// Stand-in for the host's REST errors (gaprest): a 400 answer carrying a localized message.
package jetbrains.youtrack.gaprest.exception

import jetbrains.youtrack.core.l10n.localizer
import javax.ws.rs.BadRequestException
import javax.ws.rs.core.MediaType.APPLICATION_JSON
import javax.ws.rs.core.Response

class LocalizedBadRequestException(key: String, vararg args: Any?) : BadRequestException(
    Response.status(Response.Status.BAD_REQUEST).type(APPLICATION_JSON)
        .entity(mapOf("error" to key, "error_description" to localizer.localizedMsg(key, *args))).build()
)
