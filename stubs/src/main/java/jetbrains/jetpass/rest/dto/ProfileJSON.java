// Stand-in for Hub's client library: DTO of a user's profile.
package jetbrains.jetpass.rest.dto;

import java.util.List;
import jetbrains.jetpass.api.authority.profile.Profile;

public class ProfileJSON extends BaseJSON implements Profile {
    private EmailJSON email;
    private LocaleJSON locale;
    private List<ProfileAttributeJSON> attributes;
    private AvatarJSON avatar;

    public EmailJSON getEmail() { return email; }
    public void setEmail(EmailJSON email) { this.email = email; }
    public LocaleJSON getLocale() { return locale; }
    public void setLocale(LocaleJSON locale) { this.locale = locale; }
    public List<ProfileAttributeJSON> getAttributes() { return attributes; }
    public void setAttributes(List<ProfileAttributeJSON> attributes) { this.attributes = attributes; }
    public AvatarJSON getAvatar() { return avatar; }
    public void setAvatar(AvatarJSON avatar) { this.avatar = avatar; }
}
