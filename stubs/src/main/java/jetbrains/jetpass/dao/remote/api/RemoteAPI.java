// Stand-in for the Hub client library's remote API: Hub's DAOs over one accounts client, fed by Hub's event feed.
package jetbrains.jetpass.dao.remote.api;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import jetbrains.jetpass.api.APIVersion;
import jetbrains.jetpass.client.accounts.BaseAccountsClient;
import jetbrains.jetpass.client.resource.RequestValidator;
import jetbrains.jetpass.dao.remote.api.authority.*;
import jetbrains.jetpass.dao.remote.api.dashboard.RemoteDashboardDAO;
import jetbrains.jetpass.dao.remote.api.dashboard.RemoteUserDashboardDAO;
import jetbrains.jetpass.dao.remote.api.event.RemoteEventDAO;
import jetbrains.jetpass.dao.remote.api.metrics.RemoteMetricsDAO;
import jetbrains.jetpass.dao.remote.api.security.*;
import jetbrains.jetpass.dao.remote.api.settings.RemoteProfileAttributePrototypeDAO;
import jetbrains.jetpass.dao.remote.api.settings.RemoteSettingsDAO;
import jetbrains.jetpass.dao.remote.api.ssl.RemoteCertificateDAO;
import jetbrains.jetpass.dao.remote.api.ssl.RemoteKeyStoreDAO;
import jetbrains.jetpass.dao.remote.api.widget.RemoteWidgetDAO;
import jetbrains.jetpass.rest.dto.EventJSON;
import jetbrains.jetpass.rest.dto.EventPageJSON;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoteAPI {
    private static final Logger LOG = LoggerFactory.getLogger(RemoteAPI.class);
    private static final int BATCH = 100;

    private final BaseAccountsClient client;
    private final RemoteEventDAO eventDAO;
    private final RemoteServiceDAO serviceDAO;
    private final RemoteUserDAO userDAO;
    private final RemoteUserGroupDAO userGroupDAO;
    private final RemoteProjectTeamDAO projectTeamDAO;
    private final RemoteProjectDAO projectDAO;
    private final RemoteResourceDAO resourceDAO;
    private final RemoteRoleDAO roleDAO;
    private final RemotePermissionDAO permissionDAO;
    private final RemoteProjectRoleDAO projectRoleDAO;
    private final RemoteOrganizationDAO organizationDAO;
    private final RemoteOrganizationRoleDAO organizationRoleDAO;
    private final RemoteSettingsDAO settingsDAO;
    private final RemoteKeyStoreDAO keyStoreDAO;
    private final RemoteCertificateDAO certificateDAO;
    private final RemoteProfileAttributePrototypeDAO profileAttributePrototypeDAO;
    private final Map<String, RemoteDAO<?>> byTargetType = new LinkedHashMap<>();
    private long position;

    public RemoteAPI(BaseAccountsClient client, RemoteApiConfig config) {
        this.client = client;
        eventDAO = new RemoteEventDAO(client);
        serviceDAO = new RemoteServiceDAO(client);
        userDAO = new RemoteUserDAO(client);
        userGroupDAO = new RemoteUserGroupDAO(client);
        projectTeamDAO = new RemoteProjectTeamDAO(client);
        projectDAO = new RemoteProjectDAO(client);
        resourceDAO = new RemoteResourceDAO(client);
        roleDAO = new RemoteRoleDAO(client);
        permissionDAO = new RemotePermissionDAO(client);
        projectRoleDAO = new RemoteProjectRoleDAO(client);
        organizationDAO = new RemoteOrganizationDAO(client);
        organizationRoleDAO = new RemoteOrganizationRoleDAO(client);
        settingsDAO = new RemoteSettingsDAO(client);
        keyStoreDAO = new RemoteKeyStoreDAO(client);
        certificateDAO = new RemoteCertificateDAO(client);
        profileAttributePrototypeDAO = new RemoteProfileAttributePrototypeDAO(client);
        for (RemoteDAO<?> dao : List.of(serviceDAO, userDAO, userGroupDAO, projectTeamDAO, projectDAO, resourceDAO, roleDAO, permissionDAO,
                projectRoleDAO, organizationDAO, organizationRoleDAO, settingsDAO, keyStoreDAO, certificateDAO, profileAttributePrototypeDAO)) {
            byTargetType.put(dao.targetType, dao);
        }
        resyncAll();
        if (config.getScheduler() != null) {
            long interval = config.getSyncInterval();
            config.getScheduler().scheduleWithFixedDelay(() -> {
                try {
                    syncNow();
                } catch (RuntimeException e) {
                    LOG.warn("Hub event sync failed", e);
                }
            }, interval, interval, TimeUnit.MILLISECONDS);
        }
    }

    // Hub's current state is what the DAOs read: the feed is followed from its newest event on
    public synchronized void resyncAll() {
        Long last = eventDAO.getEvents(Long.MAX_VALUE, 0).getLast();
        position = last == null ? 0 : last;
    }

    // Hands each new event of the feed, in order, to the listeners of the DAO of its target type
    public synchronized void syncNow() {
        EventPageJSON page;
        do {
            page = eventDAO.getEvents(position, BATCH);
            if (page.getLast() != null && page.getLast() < position) position = page.getLast();
            for (EventJSON event : page.getItems()) {
                position = event.getSeq();
                RemoteDAO<?> dao = byTargetType.get(event.getTargetType());
                if (dao != null) dao.fire(event);
            }
        } while (page.getItems().size() == BATCH);
    }

    public Runnable getSyncChecker() { return this::syncNow; }

    public RequestValidator getRequestValidator() { return new RequestValidator(); }

    public APIVersion getApiVersion() { return client.getHubClient().getApiVersion(); }

    public RemoteEventDAO getEventDAO() { return eventDAO; }
    public RemoteServiceDAO getServiceDAO() { return serviceDAO; }
    public RemoteUserDAO getUserDAO() { return userDAO; }
    public RemoteUserGroupDAO getUserGroupDAO() { return userGroupDAO; }
    public RemoteProjectTeamDAO getProjectTeamDAO() { return projectTeamDAO; }
    public RemoteProjectDAO getProjectDAO() { return projectDAO; }
    public RemoteResourceDAO getResourceDAO() { return resourceDAO; }
    public RemoteRoleDAO getRoleDAO() { return roleDAO; }
    public RemotePermissionDAO getPermissionDAO() { return permissionDAO; }
    public RemoteProjectRoleDAO getProjectRoleDAO() { return projectRoleDAO; }
    public RemoteOrganizationDAO getOrganizationDAO() { return organizationDAO; }
    public RemoteOrganizationRoleDAO getOrganizationRoleDAO() { return organizationRoleDAO; }
    public RemoteSettingsDAO getSettingsDAO() { return settingsDAO; }
    public RemoteKeyStoreDAO getKeyStoreDAO() { return keyStoreDAO; }
    public RemoteCertificateDAO getCertificateDAO() { return certificateDAO; }
    public RemoteProfileAttributePrototypeDAO getProfileAttributePrototypeDAO() { return profileAttributePrototypeDAO; }
    public RemoteUserDetailsDAO getUserDetailsDAO() { return new RemoteUserDetailsDAO(); }
    public RemoteAuthModuleDAO getAuthModuleDAO() { return new RemoteAuthModuleDAO(); }
    public RemoteMetricsDAO getMetricsDAO() { return new RemoteMetricsDAO(); }
    public RemoteWidgetDAO getWidgetDAO() { return new RemoteWidgetDAO(); }
    public RemoteDashboardDAO getDashboardDAO() { return new RemoteDashboardDAO(); }
    public RemoteProjectHelpdeskSettingsDAO getProjectHelpdeskSettingsDAO() { return new RemoteProjectHelpdeskSettingsDAO(); }
    public RemoteUserDashboardDAO getUserDashboardDAO() { return new RemoteUserDashboardDAO(); }
}
