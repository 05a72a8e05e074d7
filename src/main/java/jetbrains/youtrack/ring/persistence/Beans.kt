/*
 * Top-level getters that look up settings, captcha config and the integration log afresh on every
 * read, caching nothing.
 */
package jetbrains.youtrack.ring.persistence

import jetbrains.youtrack.spring.runtime.ServiceLocator

val ringSettings: XdRingSettings
  get() = XdRingSettings.get()

val captchaConfig: XdReCaptchaConfig
  get() = XdReCaptchaConfig.get()

val persistentLog: PersistentHubIntegrationLog
  get() = ServiceLocator.getBean("persistentHubIntegrationLog") as PersistentHubIntegrationLog
