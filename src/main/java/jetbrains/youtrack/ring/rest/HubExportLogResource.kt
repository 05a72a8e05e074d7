/*
 * A REST resource at admin/hub/exportLog lists stored export messages as JSON. Listing requires
 * the admin read permission and changes require the admin update permission. getAll builds a
 * database query over XdExportMessage, limits it, and converts each row through toKt into the
 * entity returned to clients.
 */
package jetbrains.youtrack.ring.rest

import javax.ws.rs.Path
import javax.ws.rs.Produces

import jetbrains.charisma.main.gapStoreProvider
import jetbrains.charisma.persistent.security.assertAccess
import jetbrains.gap.resource.defaultSecurityFilter
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.core.security.security
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.resource.XodusRootEntitySequenceResource
import jetbrains.youtrack.gaprest.db.util.toKt
import jetbrains.youtrack.ring.persistence.XdExportMessage

import kotlinx.dnq.query.sortedBy
import kotlinx.dnq.query.take

import org.springframework.stereotype.Component

@Component
@Path("admin/hub/exportLog")
@Produces("application/json")
class HubExportLogResource : XodusRootEntitySequenceResource<XdExportMessage>(gapStoreProvider, XdExportMessage, defaultSecurityFilter) {
    /**
     * The returned Sequence is lazy, so each toKt conversion runs only as the caller iterates.
     */
    override fun getAll(): Sequence<DatabaseEntity> {
        // The permission check runs before any query is built.
        assertAccess(security.hasPermission(loggedInUser, Permission.ADMIN_READ_APP))
        // newest 50 messages first
        return XdExportMessage
                .all()
                .sortedBy(XdExportMessage::timestamp, false)
                .take(50)
                .entityIterable
                .asSequence()
                .map { it.toKt() }
    }
    /**
     * This is made public and checks ADMIN_UPDATE_APP, a separate permission from the read check
     * in getAll.
     */
    public override fun assertUpdateAccess() {
        assertAccess(security.hasPermission(loggedInUser, Permission.ADMIN_UPDATE_APP))
    }
}
