// Stand-in for Hub's client library: a service's resource inside a Hub project.
package jetbrains.jetpass.api.security;

import jetbrains.jetpass.api.IdItem;
import jetbrains.jetpass.api.Service;

public interface Resource extends IdItem {
    String getKey();
    String getName();
    Project getProject();
    Service getService();
}
