// Stand-in for Hub's client library: base of a stored password; "type" holds the simple class name.
package jetbrains.jetpass.auth.module.rest.client.json;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import jetbrains.jetpass.rest.dto.BaseJSON;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type", defaultImpl = ShapasswordJSON.class)
@JsonSubTypes({@JsonSubTypes.Type(ShapasswordJSON.class)})
public abstract class PasswordJSON extends BaseJSON {
}
