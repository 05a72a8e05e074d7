/*
 * Connects nine persistent entity types to their change listeners on the transient changes
 * multiplexer. Each listener instance is created with the installer and held in a field, so the
 * object registered is the same one kept for the bean's lifetime. Registration happens in
 * onAfterInit rather than in the constructor. Each entity type is paired with exactly one
 * listener; for example, changes to XdAssignedRole go to UserRoleEntityListener.
 */
package jetbrains.youtrack.ring.listeners

import jetbrains.exodus.entitystore.TransientChangesMultiplexer
import jetbrains.youtrack.core.persistent.XdNotificationsConfig
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.issue.XdProjectPin
import jetbrains.youtrack.core.persistent.user.XdAssignedRole
import jetbrains.youtrack.core.persistent.user.XdRole
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.persistent.XdApplicationMetaData
import jetbrains.youtrack.persistent.XdUserProfile
import jetbrains.youtrack.ring.listeners.db.MetaDataEntityListener
import jetbrains.youtrack.ring.listeners.db.NotificationsConfigEntityListener
import jetbrains.youtrack.ring.listeners.db.ProjectEntityListener
import jetbrains.youtrack.ring.listeners.db.ProjectPinEntityListener
import jetbrains.youtrack.ring.listeners.db.RoleEntityListener
import jetbrains.youtrack.ring.listeners.db.UserEntityListener
import jetbrains.youtrack.ring.listeners.db.UserGroupEntityListener
import jetbrains.youtrack.ring.listeners.db.UserProfileEntityListener
import jetbrains.youtrack.ring.listeners.db.UserRoleEntityListener
import jetbrains.youtrack.spring.runtime.ServiceLocatorListener
import kotlinx.dnq.listener.addListener
import org.springframework.stereotype.Component

@Component
class DbListenersInstaller(private val changesMultiplexer: TransientChangesMultiplexer) : ServiceLocatorListener {

    /**
     * One listener instance per watched entity type; tracking another type needs both a field here
     * and a matching addListener call in onAfterInit.
     */
    private val metadataListener = MetaDataEntityListener()
    private val userGroupListener = UserGroupEntityListener()
    private val notificationsConfigListener = NotificationsConfigEntityListener()
    private val projectEntityListener = ProjectEntityListener()
    private val userEntityListener = UserEntityListener()
    private val userProfileListener = UserProfileEntityListener()
    private val projectPinListener = ProjectPinEntityListener()
    private val roleListener = RoleEntityListener()
    private val userRoleListener = UserRoleEntityListener()

    /**
     * Each call ties the changes of one entity type to its listener.
     */
    override fun onAfterInit() {
        changesMultiplexer.addListener(XdApplicationMetaData, metadataListener)
        changesMultiplexer.addListener(XdUserGroup, userGroupListener)
        changesMultiplexer.addListener(XdNotificationsConfig, notificationsConfigListener)
        changesMultiplexer.addListener(XdProject, projectEntityListener)
        changesMultiplexer.addListener(XdUser, userEntityListener)
        changesMultiplexer.addListener(XdUserProfile, userProfileListener)
        changesMultiplexer.addListener(XdProjectPin, projectPinListener)
        changesMultiplexer.addListener(XdRole, roleListener)
        // Role assignments get their own listener, separate from the XdRole listener registered
        // just above.
        changesMultiplexer.addListener(XdAssignedRole, userRoleListener)
    }

}
