// Stand-in for Hub's client library: the definition of a custom profile attribute.
package jetbrains.jetpass.api.authority.profile;

import jetbrains.jetpass.api.IdItem;

public interface ProfileAttributePrototype extends IdItem {
    String getName();
    String getType();
}
