// Stand-in for Hub's client library: a user's profile.
package jetbrains.jetpass.api.authority.profile;

import java.util.Collection;

public interface Profile {
    Email getEmail();
    Locale getLocale();
    Collection<? extends ProfileAttribute> getAttributes();
    Avatar getAvatar();
}
