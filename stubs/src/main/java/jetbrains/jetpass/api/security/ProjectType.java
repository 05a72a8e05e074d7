// Stand-in for Hub's client library: the type of a project.
package jetbrains.jetpass.api.security;

import jetbrains.jetpass.api.IdItem;

public interface ProjectType extends IdItem {
}
