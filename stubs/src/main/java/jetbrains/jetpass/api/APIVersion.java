// Stand-in for Hub's client library: API versions of a Hub connection.
package jetbrains.jetpass.api;

public enum APIVersion { NEW_TEAMS }
