// Stand-in for the host's localizer: messages from the module's bundle jetbrains/youtrack/ring/messages*.properties.
package jetbrains.youtrack.core.l10n;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Localizer {
    public static final String BUNDLE = "jetbrains.youtrack.ring.messages";

    public static class LocaleEntry {
        private final Locale locale;
        public LocaleEntry(Locale locale) { this.locale = locale; }
        public Locale getLocale() { return locale; }
    }

    private volatile Locale serverLocale = Locale.ENGLISH;
    private volatile List<LocaleEntry> allLocales;

    public void setServerLocale(Locale locale) { serverLocale = locale; }

    public String localizedMsg(String key, Object... args) { return localizedMsgInLocale(serverLocale, key, args); }

    public String localizedMsgInServerLocale(String key, Object... args) { return localizedMsgInLocale(serverLocale, key, args); }

    public String localizedMsgInLocale(Locale locale, String key, Object... args) {
        String pattern;
        try {
            pattern = ResourceBundle.getBundle(BUNDLE, locale, ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES)).getString(key);
        } catch (MissingResourceException e) {
            pattern = key;
        }
        return args.length == 0 ? pattern : new MessageFormat(pattern, locale).format(args);
    }

    // The locales for which a messages file exists; the base file counts as English.
    public List<LocaleEntry> getAllLocales() {
        if (allLocales == null) {
            List<LocaleEntry> found = new ArrayList<>();
            found.add(new LocaleEntry(Locale.ENGLISH));
            ClassLoader loader = Localizer.class.getClassLoader();
            for (String language : Locale.getISOLanguages()) {
                if (!language.equals("en") && loader.getResource(BUNDLE.replace('.', '/') + "_" + language + ".properties") != null) {
                    found.add(new LocaleEntry(new Locale(language)));
                }
            }
            allLocales = found;
        }
        return allLocales;
    }
}
