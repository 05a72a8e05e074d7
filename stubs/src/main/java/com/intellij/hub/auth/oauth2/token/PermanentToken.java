// Stand-in for the Hub auth library's permanent token helper: recognizes `Bearer perm:...` headers.
package com.intellij.hub.auth.oauth2.token;

public final class PermanentToken {
    public static final String PREFIX = "perm:";

    private PermanentToken() {}

    public static boolean isPermanentTokenHeader(String header) {
        if (header == null || !header.regionMatches(true, 0, "Bearer ", 0, 7)) return false;
        return header.substring(7).trim().startsWith(PREFIX);
    }
}
