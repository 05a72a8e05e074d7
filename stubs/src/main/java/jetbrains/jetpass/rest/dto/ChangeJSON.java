// Stand-in for Hub's client library: base of an event's field changes; "type" is primitive, collection or aggregation.
package jetbrains.jetpass.rest.dto;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import jetbrains.jetpass.api.event.Change;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type", defaultImpl = PrimitiveChangeJSON.class)
@JsonSubTypes({@JsonSubTypes.Type(value = PrimitiveChangeJSON.class, name = "primitive"),
        @JsonSubTypes.Type(value = CollectionChangeJSON.class, name = "collection"),
        @JsonSubTypes.Type(value = AggregationChangeJSON.class, name = "aggregation")})
public abstract class ChangeJSON extends BaseJSON implements Change {
    private String fieldName;

    public String getFieldName() { return fieldName; }
    public void setFieldName(String fieldName) { this.fieldName = fieldName; }
}
