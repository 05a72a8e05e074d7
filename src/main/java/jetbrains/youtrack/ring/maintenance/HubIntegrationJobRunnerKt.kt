/*
 * Reads the Hub integration thread count from configuration on each access, defaulting to 1.
 */
@file:JvmName("HubIntegrationJobRunnerKt")

package jetbrains.youtrack.ring.maintenance

import jetbrains.youtrack.core.configuration.IntParameter

internal val maxPoolSize get() = IntParameter.fromConfig("jetbrains.youtrack.hub.integration.threads", 1)
