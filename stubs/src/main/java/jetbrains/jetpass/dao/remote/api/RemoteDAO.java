// Stand-in for the Hub client library's remote DAO: one Hub collection read and written over HTTP, with event listeners.
package jetbrains.jetpass.dao.remote.api;

import com.fasterxml.jackson.databind.JsonNode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.WebApplicationException;
import jetbrains.jetpass.api.event.Event;
import jetbrains.jetpass.client.accounts.BaseAccountsClient;
import jetbrains.jetpass.client.resource.Rest;
import jetbrains.jetpass.dao.api.DataAccessException;
import jetbrains.jetpass.dao.api.ItemNotFoundException;
import jetbrains.jetpass.dao.api.Listener;
import jetbrains.jetpass.dao.api.NotUniqueFieldException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoteDAO<T> {
    private static final Logger LOG = LoggerFactory.getLogger(RemoteDAO.class);

    protected final BaseAccountsClient client;
    protected final Rest rest;
    protected final String path;
    final String targetType;
    private final Class<? extends T> type;
    private final List<Listener<? super T>> listeners = new CopyOnWriteArrayList<>();

    protected RemoteDAO(BaseAccountsClient client, String path, String targetType, Class<? extends T> type) {
        this.client = client;
        this.rest = client.getRest();
        this.path = path;
        this.targetType = targetType;
        this.type = type;
    }

    // null when Hub has no such item
    public T get(String id) {
        if (id == null) return null;
        try {
            return Rest.convert(rest.call("GET", path + "/" + id, null, null), type);
        } catch (NotFoundException e) {
            return null;
        }
    }

    public List<T> getAllItems() { return items(null); }

    protected List<T> items(String query) {
        List<T> items = new ArrayList<>();
        for (JsonNode item : rest.call("GET", path, query == null ? null : Map.of("query", query), null).path("items")) {
            items.add(Rest.convert(item, type));
        }
        return items;
    }

    public T create(T item) { return dao(() -> Rest.convert(rest.call("POST", path, null, item), type)); }

    public T update(String id, T item) { return dao(() -> Rest.convert(rest.call("POST", path + "/" + id, null, item), type)); }

    public T delete(String id) { return dao(() -> Rest.convert(rest.call("DELETE", path + "/" + id, null, null), type)); }

    public void addListener(Listener<? super T> listener) { listeners.add(listener); }

    void fire(Event event) {
        for (Listener<? super T> listener : listeners) {
            try {
                switch (event.getType()) {
                    case "ADD": listener.added(event); break;
                    case "REMOVE": listener.removed(event); break;
                    default: listener.updated(event);
                }
            } catch (RuntimeException e) {
                LOG.warn("Hub event listener failed on {}", event, e);
            }
        }
    }

    // Hub's refusals as DAO errors: 404 -> ItemNotFoundException, 409 -> NotUniqueFieldException
    protected static <R> R dao(Supplier<R> call) {
        try {
            return call.get();
        } catch (NotFoundException e) {
            throw new ItemNotFoundException(e.getMessage(), e);
        } catch (WebApplicationException e) {
            if (e.getResponse().getStatus() == 409) throw new NotUniqueFieldException(e.getMessage(), e);
            throw new DataAccessException(e.getMessage(), e);
        }
    }
}
