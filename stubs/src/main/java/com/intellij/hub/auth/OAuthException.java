// Stand-in for the Hub auth library's OAuth error: an OAuth 2 request refused by Hub, with Hub's description.
package com.intellij.hub.auth;

public class OAuthException extends RuntimeException {
    public OAuthException(String message, Throwable cause) { super(message, cause); }
}
