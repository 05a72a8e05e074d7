// Stand-in for Hub's client library: a Hub project (exactly the members the module's ProjectDecorator implements).
package jetbrains.jetpass.api.security;

import java.util.Calendar;
import jetbrains.jetpass.api.IdItem;
import jetbrains.jetpass.api.authority.ProjectTeam;
import jetbrains.jetpass.api.authority.User;

public interface Project extends IdItem {
    String getKey();
    String getName();
    String getDescription();
    String getIcon();
    Boolean isDefaultIcon();
    String getIconUrl();
    User getOwner();
    Calendar getCreationTime();
    Organization getOrganization();
    Iterable<? extends Resource> getResources();
    ProjectTeam getTeam();
    Iterable<? extends ProjectRole> getProjectRoles();
    Iterable<? extends ProjectRole> getTransitiveProjectRoles();
    ProjectHelpdeskSettings getHelpdeskSettings();
    ProjectType getProjectType();
    String getDashboard();
    Boolean isMyFavorite();
    Boolean isArchived();
    Boolean isGlobal();
    Boolean isRestricted();
}
