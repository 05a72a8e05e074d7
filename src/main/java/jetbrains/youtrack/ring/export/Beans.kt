package jetbrains.youtrack.ring.export

import jetbrains.youtrack.ring.export.adapter.HubAdapterFactory
import jetbrains.youtrack.ring.export.dto.UserDetailJsonBuilder
import jetbrains.youtrack.spring.runtime.ServiceLocator

fun getHubAdapterFactory() = ServiceLocator.getBean("hubAdapterFactory") as HubAdapterFactory
fun getUserDetailJsonBuilder() = ServiceLocator.getBean("userDetailJsonBuilder") as UserDetailJsonBuilder
