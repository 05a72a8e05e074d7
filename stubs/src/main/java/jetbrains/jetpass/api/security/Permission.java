// Stand-in for Hub's client library: a permission defined by a service.
package jetbrains.jetpass.api.security;

import jetbrains.jetpass.api.IdItem;
import jetbrains.jetpass.api.Service;

public interface Permission extends IdItem {
    String getKey();
    String getName();
    String getDescription();
    Service getService();
}
