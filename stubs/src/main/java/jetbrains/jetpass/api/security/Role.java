// Stand-in for Hub's client library: a Hub role.
package jetbrains.jetpass.api.security;

import java.util.Collection;
import jetbrains.jetpass.api.IdItem;

public interface Role extends IdItem {
    String getName();
    String getDescription();
    String getKey();
    Boolean isImmutable();
    Collection<? extends Permission> getPermissions();
}
