// Stand-in for the host's persistent-layer accessors: Hub id resolver bean, read-only mode, settings singletons.
package jetbrains.charisma.persistent

import jetbrains.youtrack.api.application.BasicThreadLocalToggle
import jetbrains.youtrack.api.application.ThreadLocalToggle
import jetbrains.youtrack.api.ring.HubUuidResolver
import jetbrains.youtrack.core.persistent.PersistentDataEnvironment
import jetbrains.youtrack.core.persistent.XdNotificationsConfig
import jetbrains.youtrack.core.persistent.persistentDataEnvironment
import jetbrains.youtrack.persistent.XdApplicationMetaData
import jetbrains.youtrack.spring.runtime.ServiceLocator

val hubUuidResolver: HubUuidResolver get() = ServiceLocator.getBean("hubUuidResolver") as HubUuidResolver

// on while the thread applies changes that came from outside (e.g. Hub events)
val systemApplyEventMarker: ThreadLocalToggle = BasicThreadLocalToggle()

val xdApplicationMetaData: XdApplicationMetaData get() = XdApplicationMetaData.get()

val xdNotificationsConfig: XdNotificationsConfig get() = XdNotificationsConfig.get()

fun isReadonly(env: PersistentDataEnvironment): Boolean = env.isReadonly

fun isReadonly(): Boolean = isReadonly(persistentDataEnvironment)

val isReadonly: Boolean
    @JvmName("isReadonlyValue") get() = isReadonly()
