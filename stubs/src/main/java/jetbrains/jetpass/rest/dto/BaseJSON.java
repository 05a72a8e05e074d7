// Stand-in for Hub's client library: JSON conventions of the DTOs (fields as properties, nulls left out, unknown fields ignored).
package jetbrains.jetpass.rest.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE,
        setterVisibility = Visibility.NONE, creatorVisibility = Visibility.NONE)
public abstract class BaseJSON {
    // is-getters of the api never answer null: an absent flag reads as false
    protected static Boolean is(Boolean b) { return b != null && b; }
}
