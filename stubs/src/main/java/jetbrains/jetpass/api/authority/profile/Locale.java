// Stand-in for Hub's client library: a locale of a user or of Hub.
package jetbrains.jetpass.api.authority.profile;

public interface Locale {
    String getLanguage();
}
