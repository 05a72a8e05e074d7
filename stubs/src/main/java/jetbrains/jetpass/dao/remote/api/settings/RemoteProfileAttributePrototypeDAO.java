// Stand-in for the Hub client library's profile attribute prototypes DAO.
package jetbrains.jetpass.dao.remote.api.settings;

import jetbrains.jetpass.api.authority.profile.ProfileAttributePrototype;
import jetbrains.jetpass.client.accounts.BaseAccountsClient;
import jetbrains.jetpass.dao.remote.api.RemoteDAO;
import jetbrains.jetpass.rest.dto.ProfileAttributePrototypeJSON;

public class RemoteProfileAttributePrototypeDAO extends RemoteDAO<ProfileAttributePrototype> {
    public RemoteProfileAttributePrototypeDAO(BaseAccountsClient client) { super(client, "profileattributeprototypes", "profileattributeprototype", ProfileAttributePrototypeJSON.class); }
}
