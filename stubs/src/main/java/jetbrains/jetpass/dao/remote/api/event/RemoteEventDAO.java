// Stand-in for the Hub client library's events DAO: reads Hub's event feed (GET events?after=N).
package jetbrains.jetpass.dao.remote.api.event;

import java.util.Map;
import jetbrains.jetpass.client.accounts.BaseAccountsClient;
import jetbrains.jetpass.client.resource.Rest;
import jetbrains.jetpass.rest.dto.EventPageJSON;

public class RemoteEventDAO {
    private final Rest rest;

    public RemoteEventDAO(BaseAccountsClient client) { this.rest = client.getRest(); }

    // At most `top` events after seq `after`, in order, with the feed's newest seq
    public EventPageJSON getEvents(long after, int top) {
        return rest.call("GET", "events", Map.of("after", after, "$top", top), null, EventPageJSON.class);
    }
}
