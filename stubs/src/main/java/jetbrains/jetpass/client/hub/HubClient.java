// Stand-in for the Hub client library's entry point: accounts and OAuth clients over the host's JAX-RS ClientBuilder.
package jetbrains.jetpass.client.hub;

import java.util.concurrent.TimeUnit;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import jetbrains.jetpass.api.APIVersion;
import jetbrains.jetpass.client.accounts.BaseAccountsClient;
import jetbrains.jetpass.client.oauth2.OAuth2Client;
import jetbrains.jetpass.client.resource.Rest;

public class HubClient {
    private final Rest rest;
    private final APIVersion apiVersion;

    private HubClient(Rest rest, APIVersion apiVersion) {
        this.rest = rest;
        this.apiVersion = apiVersion;
    }

    public static HubClientBuilder builder(ClientBuilder clientBuilder) { return new HubClientBuilder(clientBuilder); }

    public APIVersion getApiVersion() { return apiVersion; }

    public BaseAccountsClient getAccountsClient() { return new BaseAccountsClient(this, rest, null); }

    public BaseAccountsClient getAccountsClient(String serviceId, String secret, String... applications) {
        boolean defined = serviceId != null && !serviceId.isEmpty() && secret != null;
        return new BaseAccountsClient(this, rest.withAuth(defined ? Rest.basic(serviceId, secret) : null), defined ? serviceId : null);
    }

    public BaseAccountsClient getAccountsClient(String accessToken) {
        return new BaseAccountsClient(this, rest.withAuth("Bearer " + accessToken), null);
    }

    public OAuth2Client getOAuthClient() { return new OAuth2Client(rest); }

    public static class HubClientBuilder {
        private final ClientBuilder clientBuilder;
        private APIVersion apiVersion;
        private Client client;

        HubClientBuilder(ClientBuilder clientBuilder) { this.clientBuilder = clientBuilder; }

        public HubClientBuilder readTimeout(int millis) {
            clientBuilder.readTimeout(millis, TimeUnit.MILLISECONDS);
            return this;
        }

        public HubClientBuilder connectTimeout(int millis) {
            clientBuilder.connectTimeout(millis, TimeUnit.MILLISECONDS);
            return this;
        }

        public HubClientBuilder apiVersion(APIVersion apiVersion) {
            this.apiVersion = apiVersion;
            return this;
        }

        // One JAX-RS client per builder: it carries the host's connector and filters to every request
        public synchronized HubClient build(String url) {
            if (client == null) client = clientBuilder.build();
            return new HubClient(new Rest(client, url, null), apiVersion);
        }
    }
}
