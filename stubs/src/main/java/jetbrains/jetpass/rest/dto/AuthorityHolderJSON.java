// Stand-in for Hub's client library: DTO of a role owner; as a role's "owner" it carries a "type" (UserJSON, UserGroupJSON, ...).
package jetbrains.jetpass.rest.dto;

import jetbrains.jetpass.api.authority.AuthorityHolder;

public class AuthorityHolderJSON extends IdItemJSON implements AuthorityHolder {
}
