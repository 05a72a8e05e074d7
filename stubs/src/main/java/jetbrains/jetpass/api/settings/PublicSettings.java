// Stand-in for Hub's client library: Hub's public settings.
package jetbrains.jetpass.api.settings;

import jetbrains.jetpass.api.authority.profile.Locale;

public interface PublicSettings extends Settings {
    Locale getLocale();
    Boolean isEmailVerificationRequired();
}
