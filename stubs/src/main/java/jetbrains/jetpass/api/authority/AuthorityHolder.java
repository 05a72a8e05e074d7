// Stand-in for Hub's client library: an owner of roles (user, group or team).
package jetbrains.jetpass.api.authority;

import jetbrains.jetpass.api.IdItem;

public interface AuthorityHolder extends IdItem {
}
