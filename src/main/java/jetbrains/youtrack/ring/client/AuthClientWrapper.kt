/*
 * Signs a user in through an OAuth2 resource-owner password flow built from the Ring service
 * settings, returning the user of the issued token, and exposes the hub client factory's accounts
 * clients. Each access fetches clients from hubClientFactory again instead of keeping them.
 */
package jetbrains.youtrack.ring.client

import jetbrains.jetpass.client.accounts.BaseAccountsClient
import jetbrains.jetpass.client.oauth2.token.OAuth2ResourceOwnerFlow
import jetbrains.youtrack.authentication.LoginContext
import jetbrains.youtrack.ring.persistence.ringSettings

import org.springframework.stereotype.Service

@Service("hubClient")
class AuthClientWrapper {

    fun login(context: LoginContext): String? {
        // A missing login or password is sent as an empty string rather than rejected here.
        val login = context.login ?: ""
        val password = context.password ?: ""
        val ownerFlow = buildOwnerFlow(login, password)
        return ownerFlow.token.user
    }

    private fun buildOwnerFlow(login: String, password: String): OAuth2ResourceOwnerFlow {
        val oauth2Client = hubClientFactory.clients.oauthClient
        val ownerFlowBuilder = oauth2Client.resourceOwnerFlow()
        with(ownerFlowBuilder) {
            // The service id is used both as the OAuth2 client id and as the requested scope.
            clientId(ringSettings.serviceId)
            addScope(ringSettings.serviceId)
            clientSecret(ringSettings.secret)
            username(login)
            password(password)
        }
        return ownerFlowBuilder.build()
    }

    val accountsClient: BaseAccountsClient get() = hubClientFactory.clients.accountsClient

    val anonymousAccountsClient: BaseAccountsClient get() = hubClientFactory.clients.anonymousAccountsClient

    val accountsClientWithLongTimeouts: BaseAccountsClient get() = hubClientFactory.clients.accountsClientForApi
}
