// Stand-in for Hub's client library: a user's helpdesk settings for a project.
package jetbrains.jetpass.api.security;

import jetbrains.jetpass.api.IdItem;

public interface ProjectHelpdeskSettings extends IdItem {
    Project getParent();
}
