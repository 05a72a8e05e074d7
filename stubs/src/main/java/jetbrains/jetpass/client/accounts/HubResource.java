// Stand-in for the Hub client library: a client of one Hub collection or array field (GET/POST/DELETE path[/id]).
package jetbrains.jetpass.client.accounts;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.ws.rs.NotFoundException;
import jetbrains.jetpass.client.BaseFilter;
import jetbrains.jetpass.client.resource.Rest;

public class HubResource<T> {
    protected final Rest rest;
    protected final String path;
    protected final Class<T> type;

    protected HubResource(Rest rest, String path, Class<T> type) {
        this.rest = rest;
        this.path = path;
        this.type = type;
    }

    // GET path: one page of the filter's query, with `clause` (e.g. service: X) added to it
    protected <P extends Page<T>> P page(BaseFilter filter, String clause, P page) {
        Map<String, String> params = filter == null ? new LinkedHashMap<>() : filter.getParams();
        if (clause != null) params.merge("query", clause, (query, c) -> c + " and " + query);
        JsonNode answer = rest.call("GET", path, params, null);
        List<T> items = new ArrayList<>();
        for (JsonNode item : answer.path("items")) items.add(Rest.convert(item, type));
        page.fill(items, answer.path("total").asInt(items.size()));
        return page;
    }

    protected <P extends Page<T>> P page(BaseFilter filter, P page) { return page(filter, null, page); }

    protected T first(String clause) {
        List<T> items = page(null, clause, new Page<>()).getItems();
        return items.isEmpty() ? null : items.get(0);
    }

    // GET path/id, null when Hub has no such item
    protected T find(String id) {
        if (id == null) return null;
        try {
            return rest.call("GET", path + "/" + id, null, null, type);
        } catch (NotFoundException e) {
            return null;
        }
    }

    protected T create(Object item) { return rest.call("POST", path, null, item, type); }

    // POST path with an object that also refers to `owner` through `field`, e.g. a role with its owner
    protected T create(Object item, String field, String ownerId) {
        ObjectNode body = Rest.JSON.valueToTree(item);
        body.putObject(field).put("id", ownerId);
        return create(body);
    }

    protected T update(String id, Object item) { return rest.call("POST", path + "/" + id, null, item, type); }

    protected void add(Object entry) { rest.call("POST", path, null, entry); }

    protected void remove(String id) { rest.call("DELETE", path + "/" + id, null, null); }
}
