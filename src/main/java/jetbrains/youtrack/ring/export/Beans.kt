/*
 * Exposes two Spring beans as top-level properties; every read does a fresh ServiceLocator lookup
 * and casts the result.
 */
package jetbrains.youtrack.ring.export

import jetbrains.youtrack.ring.export.adapter.HubAdapterFactory
import jetbrains.youtrack.ring.export.dto.UserDetailJsonBuilder
import jetbrains.youtrack.spring.runtime.ServiceLocator

val hubAdapterFactory get() = ServiceLocator.getBean("hubAdapterFactory") as HubAdapterFactory
val userDetailJsonBuilder get() = ServiceLocator.getBean("userDetailJsonBuilder") as UserDetailJsonBuilder
