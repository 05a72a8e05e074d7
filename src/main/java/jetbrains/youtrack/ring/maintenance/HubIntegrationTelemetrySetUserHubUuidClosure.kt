/*
 * Finds the user with the given login and sets that user's hub UUID, as a function run with a
 * store session.
 */
package jetbrains.youtrack.ring.maintenance

import jetbrains.exodus.database.TransientStoreSession
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.ring.setHubUuid
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull

class HubIntegrationTelemetrySetUserHubUuidClosure(
  private val login: String,
  private val uuid: String
) : (TransientStoreSession) -> Unit {

  override fun invoke(it: TransientStoreSession) {
    // Takes the first user the login filter accepts; if none matches, it throws and no UUID is
    // written.
    val user = XdUser.all()
      .filter(HubIntegrationTelemetrySetUserHubUuidUserClosure(login))
      .firstOrNull() ?: throw IllegalArgumentException("User $login cannot be found")
    user.setHubUuid(uuid)
  }
}
