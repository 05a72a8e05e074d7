// Stand-in for the host's base URL provider extension point; the collection may hold nulls.
package jetbrains.youtrack.api.ring;

import java.util.Collection;

public interface BaseUrlProvider {
    Collection<String> getBaseUrls();
}
