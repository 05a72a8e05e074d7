// Stand-in for Hub's client library: a Hub organization.
package jetbrains.jetpass.api.security;

import java.util.Collection;
import jetbrains.jetpass.api.IdItem;

public interface Organization extends IdItem {
    String getName();
    String getKey();
    String getDescription();
    String getIconUrl();
    Collection<? extends Project> getProjects();
}
