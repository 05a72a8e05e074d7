// Stand-in for Hub's client library: an entry of Hub's event feed (GET /events).
package jetbrains.jetpass.rest.dto;

import java.util.List;
import jetbrains.jetpass.api.event.Event;

public class EventJSON extends BaseJSON implements Event {
    private Long seq;
    private String id;
    private String targetType;
    private String targetId;
    private String type;
    private String author;
    private Long timestamp;
    private List<ChangeJSON> changes;

    public Long getSeq() { return seq; }
    public void setSeq(Long seq) { this.seq = seq; }
    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getTargetType() { return targetType; }
    public void setTargetType(String targetType) { this.targetType = targetType; }
    public String getTargetId() { return targetId; }
    public void setTargetId(String targetId) { this.targetId = targetId; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getAuthor() { return author; }
    public void setAuthor(String author) { this.author = author; }
    public Long getTimestamp() { return timestamp; }
    public void setTimestamp(Long timestamp) { this.timestamp = timestamp; }
    public List<ChangeJSON> getChanges() { return changes != null ? changes : List.of(); }
    public void setChanges(List<ChangeJSON> changes) { this.changes = changes; }
    @Override public String toString() { return type + " " + targetType + " " + targetId + " #" + seq; }
}
