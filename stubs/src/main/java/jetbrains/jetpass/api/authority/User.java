// Stand-in for Hub's client library: a Hub user.
package jetbrains.jetpass.api.authority;

import java.util.Collection;
import jetbrains.jetpass.api.authority.profile.Profile;
import jetbrains.jetpass.api.security.Organization;
import jetbrains.jetpass.api.security.Project;
import jetbrains.jetpass.api.security.ProjectHelpdeskSettings;

public interface User extends AuthorityHolder {
    String getLogin();
    String getName();
    Boolean isGuest();
    Boolean isBanned();
    String getBanBadge();
    Profile getProfile();
    Collection<? extends UserGroup> getGroups();
    Collection<? extends UserGroup> getTransitiveGroups();
    Collection<? extends Organization> getOrganizations();
    Collection<? extends Organization> getTransitiveOrganizations();
    Collection<? extends ProjectTeam> getTransitiveTeams();
    Collection<? extends Project> getFavoriteProjects();
    Collection<? extends ProjectHelpdeskSettings> getHelpdeskProjectSettings();
    UserType getUserType();
    Boolean isRequiredTwoFactorAuthentication();
    TwoFactorAuthentication getTwoFactorAuthentication();
    WebauthnDevice getWebauthnDevice();
}
