// Stand-in for Hub's client library: the type of a user.
package jetbrains.jetpass.rest.dto;

import jetbrains.jetpass.api.authority.UserType;

public class UserTypeJSON extends IdItemJSON implements UserType {
}
