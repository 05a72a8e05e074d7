/*
 * Collects every UserOrganizationMembershipListener bean into one list, left empty when the
 * context registers none.
 */
package jetbrains.youtrack.ring.impl

import jetbrains.youtrack.api.ring.UserOrganizationMembershipListener
import jetbrains.youtrack.core.annotations.LocalScoped
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component @LocalScoped class OrganizationMembershipListeners {
  /**
   * With required set to false, a context without listener beans still starts and the list keeps
   * its empty default.
   */
  @Autowired(required = false)
  val organizationMembershipListeners: List<UserOrganizationMembershipListener> = emptyList()
}
