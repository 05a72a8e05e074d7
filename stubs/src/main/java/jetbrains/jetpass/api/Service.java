// Stand-in for Hub's client library: a service registered in Hub.
package jetbrains.jetpass.api;

import java.util.Collection;
import jetbrains.jetpass.api.security.Permission;

public interface Service extends IdItem {
    String getKey();
    String getSecret();
    String getApplicationName();
    Collection<String> getBaseUrls();
    Collection<String> getRedirectUris();
    Collection<? extends Permission> getPermissions();
}
