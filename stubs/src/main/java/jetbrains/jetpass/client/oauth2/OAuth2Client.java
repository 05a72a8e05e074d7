// Stand-in for the Hub client library's OAuth 2 client: starts token flows against Hub's token endpoint.
package jetbrains.jetpass.client.oauth2;

import jetbrains.jetpass.client.oauth2.token.OAuth2ResourceOwnerFlow;
import jetbrains.jetpass.client.resource.Rest;

public class OAuth2Client {
    private final Rest rest;

    public OAuth2Client(Rest rest) { this.rest = rest; }

    public OAuth2ResourceOwnerFlow.Builder resourceOwnerFlow() { return new OAuth2ResourceOwnerFlow.Builder(rest); }
}
