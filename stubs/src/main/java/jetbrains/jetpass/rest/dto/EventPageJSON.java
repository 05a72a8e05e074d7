// Stand-in for Hub's client library: a page of Hub's event feed ({"items":[...],"last":L}).
package jetbrains.jetpass.rest.dto;

import java.util.List;

public class EventPageJSON extends BaseJSON {
    private List<EventJSON> items;
    private Long last;

    public List<EventJSON> getItems() { return items != null ? items : List.of(); }
    public void setItems(List<EventJSON> items) { this.items = items; }
    public Long getLast() { return last; }
    public void setLast(Long last) { this.last = last; }
}
