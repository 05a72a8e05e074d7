// Stand-in for Hub's client library: DTO of a locale.
package jetbrains.jetpass.rest.dto;

import jetbrains.jetpass.api.authority.profile.Locale;

public class LocaleJSON extends BaseJSON implements Locale {
    private String name;
    private String language;
    private String region;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getLanguage() { return language; }
    public void setLanguage(String language) { this.language = language; }
    public String getRegion() { return region; }
    public void setRegion(String region) { this.region = region; }
}
