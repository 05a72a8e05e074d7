// Stand-in for Hub's client library: a settings document of Hub.
package jetbrains.jetpass.api.settings;

import jetbrains.jetpass.api.IdItem;

public interface Settings extends IdItem {
}
