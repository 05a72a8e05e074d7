// Stand-in for Hub's client library: base DTO of settings; "type" holds the simple class name of the subtype.
package jetbrains.jetpass.rest.dto;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import jetbrains.jetpass.api.settings.Settings;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type", defaultImpl = SettingsJSON.class)
@JsonSubTypes({@JsonSubTypes.Type(SettingsJSON.class), @JsonSubTypes.Type(PublicSettingsJSON.class),
        @JsonSubTypes.Type(InternalSettingsJSON.class), @JsonSubTypes.Type(LicenseSettingsJSON.class),
        @JsonSubTypes.Type(BackupSettingsJSON.class),
        @JsonSubTypes.Type(value = SmtpSettingsJSON.class, name = "SmtpSettingsJSON", names = "SMTPSettingsJSON")})
public class SettingsJSON extends IdItemJSON implements Settings {
}
