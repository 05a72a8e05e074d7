// Stand-in for Hub's client library: a custom attribute of a user's profile.
package jetbrains.jetpass.api.authority.profile;

public interface ProfileAttribute {
    ProfileAttributePrototype getPrototype();
    String getValue();
}
