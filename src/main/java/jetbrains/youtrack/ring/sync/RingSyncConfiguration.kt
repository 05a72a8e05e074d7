package jetbrains.youtrack.ring.sync

import jetbrains.youtrack.core.annotations.LocalScoped
import jetbrains.youtrack.core.persistent.user.XdSystemUser
import jetbrains.youtrack.core.persistent.user.XdUser
import kotlinx.dnq.query.firstOrNull
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
class RingSyncConfiguration {

    @Bean("hubEventSyncUser")
    @LocalScoped
    fun getRingSyncUser(): XdUser {
        return XdSystemUser.all().firstOrNull() ?: XdSystemUser.new()
    }
}
