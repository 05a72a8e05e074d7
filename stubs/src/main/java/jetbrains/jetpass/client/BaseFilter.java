// Stand-in for Hub's client library: a list query (query, $skip, $top and filter-specific parameters).
package jetbrains.jetpass.client;

import java.util.LinkedHashMap;
import java.util.Map;

public class BaseFilter {
    protected String query;
    protected Integer skip;
    protected Integer top;
    protected final Map<String, String> extra = new LinkedHashMap<>();

    public String getQuery() { return query; }
    public Integer getSkip() { return skip; }
    // -1 means all items
    public Integer getTop() { return top; }

    // the URL query parameters of this filter: query, $skip, $top, then the filter-specific ones
    public Map<String, String> getParams() {
        Map<String, String> params = new LinkedHashMap<>();
        if (query != null && !query.isEmpty()) params.put("query", query);
        if (skip != null) params.put("$skip", skip.toString());
        if (top != null) params.put("$top", top.toString());
        params.putAll(extra);
        return params;
    }

    @Override public String toString() { return getClass().getSimpleName() + getParams(); }
}
