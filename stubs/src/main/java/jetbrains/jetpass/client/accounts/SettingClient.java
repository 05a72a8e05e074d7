// Stand-in for the Hub client library's settings client; a settings document missing in Hub is created on update.
package jetbrains.jetpass.client.accounts;

import javax.ws.rs.NotFoundException;
import jetbrains.jetpass.client.BaseFilter;
import jetbrains.jetpass.client.resource.Rest;
import jetbrains.jetpass.rest.dto.SettingsJSON;

public class SettingClient extends HubResource<SettingsJSON> {
    public SettingClient(Rest rest) { super(rest, "settings", SettingsJSON.class); }

    public Page<SettingsJSON> getSettingPage(BaseFilter filter, Partial<?> partial) { return page(filter, new Page<>()); }

    public SettingsJSON updateSetting(String id, SettingsJSON settings) {
        try {
            return update(id, settings);
        } catch (NotFoundException e) {
            settings.setId(id);
            return create(settings);
        }
    }
}
