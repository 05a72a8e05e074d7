// Stand-in for the Hub client library's user details client (login details, wherever they are).
package jetbrains.jetpass.client.accounts;

import jetbrains.jetpass.client.resource.Rest;
import jetbrains.jetpass.rest.dto.DetailsJSON;

public class UserDetailClient extends HubResource<DetailsJSON> {
    public UserDetailClient(Rest rest) { super(rest, "userdetails", DetailsJSON.class); }

    public DetailsJSON updateUserDetail(String id, DetailsJSON details) { return update(id, details); }
}
