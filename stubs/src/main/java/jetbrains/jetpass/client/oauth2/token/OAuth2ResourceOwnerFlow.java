// Stand-in for the Hub client library's resource owner (password grant) flow: POST oauth2/token for a user's token.
package jetbrains.jetpass.client.oauth2.token;

import com.fasterxml.jackson.databind.JsonNode;
import com.intellij.hub.auth.OAuthException;
import java.util.LinkedHashSet;
import java.util.Set;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Form;
import jetbrains.jetpass.client.resource.Rest;

public class OAuth2ResourceOwnerFlow {
    private final Rest rest;
    private final Form form;
    private Token token;

    private OAuth2ResourceOwnerFlow(Rest rest, Form form) {
        this.rest = rest;
        this.form = form;
    }

    public synchronized Token getToken() {
        if (token == null) {
            try {
                JsonNode answer = rest.call("POST", "oauth2/token", null, form);
                token = new Token(answer.path("access_token").asText(null), answer.path("user_id").asText(null));
            } catch (WebApplicationException e) {
                throw new OAuthException(e.getMessage(), e);
            }
        }
        return token;
    }

    public static class Token {
        private final String accessToken;
        private final String user;

        Token(String accessToken, String user) {
            this.accessToken = accessToken;
            this.user = user;
        }

        public String getAccessToken() { return accessToken; }

        public String getUser() { return user; }
    }

    public static class Builder {
        private final Rest rest;
        private final Set<String> scopes = new LinkedHashSet<>();
        private String clientId, clientSecret, username, password;

        public Builder(Rest rest) { this.rest = rest; }

        public Builder clientId(String clientId) { this.clientId = clientId; return this; }

        public Builder clientSecret(String clientSecret) { this.clientSecret = clientSecret; return this; }

        public Builder addScope(String scope) { if (scope != null) scopes.add(scope); return this; }

        public Builder username(String username) { this.username = username; return this; }

        public Builder password(String password) { this.password = password; return this; }

        public OAuth2ResourceOwnerFlow build() {
            Form form = new Form().param("grant_type", "password").param("username", username).param("password", password)
                    .param("scope", String.join(" ", scopes));
            String auth = clientId == null || clientSecret == null ? null : Rest.basic(clientId, clientSecret);
            return new OAuth2ResourceOwnerFlow(rest.withAuth(auth), form);
        }
    }
}
