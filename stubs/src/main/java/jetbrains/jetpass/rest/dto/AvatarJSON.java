// Stand-in for Hub's client library: DTO of a user's avatar.
package jetbrains.jetpass.rest.dto;

import jetbrains.jetpass.api.authority.profile.Avatar;

public class AvatarJSON extends BaseJSON implements Avatar {
    private String url;

    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
}
