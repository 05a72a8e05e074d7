/*
 * Supplies a login-equality filter, as a function over FilteringContext and XdUser, for DNQ user
 * queries.
 */
package jetbrains.youtrack.ring.maintenance

import jetbrains.youtrack.core.persistent.user.XdUser

import kotlinx.dnq.query.FilteringContext
import kotlinx.dnq.query.XdSearchingNode

// Matches users whose login equals the given one.
internal class HubIntegrationTelemetrySetUserHubUuidUserClosure(private val login: String) : (FilteringContext, XdUser) -> XdSearchingNode {
    /**
     * eq builds the searching node within FilteringContext's scope.
     */
    override fun invoke(filter: FilteringContext, user: XdUser) = filter.run { user.login eq login }
}
