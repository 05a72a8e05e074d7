// Stand-in for Hub's client library: the type of a user (STANDARD_USER, AGENT, REPORTER).
package jetbrains.jetpass.api.authority;

import jetbrains.jetpass.api.IdItem;

public interface UserType extends IdItem {
}
