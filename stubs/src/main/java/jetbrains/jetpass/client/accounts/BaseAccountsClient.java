// Stand-in for the Hub client library's accounts client: the per-collection clients under one Hub address and credentials.
package jetbrains.jetpass.client.accounts;

import com.fasterxml.jackson.databind.JsonNode;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import javax.ws.rs.NotAuthorizedException;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.ProcessingException;
import javax.ws.rs.WebApplicationException;
import jetbrains.jetpass.client.accounts.ServiceCredentialsValidationResult.Status;
import jetbrains.jetpass.client.hub.HubClient;
import jetbrains.jetpass.client.resource.Rest;

public class BaseAccountsClient {
    public static final String HUB_SERVICE_ID = "0-0-0-0-0";

    private final HubClient hubClient;
    private final Rest rest;
    private final String serviceId;

    public BaseAccountsClient(HubClient hubClient, Rest rest, String serviceId) {
        this.hubClient = hubClient;
        this.rest = rest;
        this.serviceId = serviceId;
    }

    public HubClient getHubClient() { return hubClient; }

    public Rest getRest() { return rest; }

    public UserClient getUserClient() { return new UserClient(rest); }

    public UserDetailClient getUserDetailClient() { return new UserDetailClient(rest); }

    public UserGroupClient getUserGroupClient() { return new UserGroupClient(rest); }

    public ProjectTeamClient getProjectTeamClient() { return new ProjectTeamClient(rest); }

    public ProjectClient getProjectClient() { return new ProjectClient(rest); }

    public ResourceClient getResourceClient() { return new ResourceClient(rest); }

    public RoleClient getRoleClient() { return new RoleClient(rest); }

    public PermissionClient getPermissionClient() { return new PermissionClient(rest); }

    public ProjectRoleClient getProjectRoleClient() { return new ProjectRoleClient(rest); }

    public OrganizationRoleClient getOrganizationRoleClient() { return new OrganizationRoleClient(rest); }

    public OrganizationClient getOrganizationClient() { return new OrganizationClient(rest); }

    public ServiceClient getServiceClient() { return new ServiceClient(rest); }

    public SettingClient getSettingsClient() { return new SettingClient(rest); }

    public KeyStoreClient getStoreClient() { return new KeyStoreClient(rest); }

    public CertificateClient getCertificateClient() { return new CertificateClient(rest); }

    public DashboardClient getDashboardClient() { return new DashboardClient(rest); }

    public AuthModuleClient getAuthModuleClient() { return new AuthModuleClient(rest); }

    // Is there a Hub at the address (its own service answers), and does it know this client's service and secret?
    public ServiceCredentialsValidationResult checkServiceCredentials() {
        if (rest.url.isBlank()) return result(Status.EMPTY_URL, null);
        try {
            URI uri = new URI(rest.url);
            if (uri.getHost() == null || !uri.getScheme().matches("(?i)https?")) return result(Status.MALFORMED_URL, rest.url);
        } catch (URISyntaxException e) {
            return result(Status.MALFORMED_URL, e.getMessage());
        }
        try {
            JsonNode hub = rest.withAuth(null).call("GET", "services/" + HUB_SERVICE_ID, null, null);
            if (hub == null || !hub.path("id").isTextual()) return result(Status.WRONG_URL, "No Hub service at " + rest.url);
        } catch (WebApplicationException e) {
            return result(Status.WRONG_URL, e.getMessage());
        } catch (ProcessingException e) {
            return result(networkStatus(e), e.getMessage());
        }
        if (serviceId == null) return result(Status.SERVICE_CREDENTIALS_UNDEFINED, null);
        try {
            JsonNode service = rest.call("GET", "services/" + serviceId, null, null);
            return service.path("trusted").asBoolean(true) ? result(Status.OK, null) : result(Status.SERVICE_NOT_VERIFIED, serviceId);
        } catch (NotAuthorizedException e) {
            boolean wrongSecret = "invalid_client".equals(Rest.errorField(e.getResponse(), "error"));
            return result(wrongSecret ? Status.SERVICE_WRONG_SECRET : Status.SERVICE_NOT_REGISTERED, e.getMessage());
        } catch (NotFoundException e) {
            return result(Status.SERVICE_NOT_REGISTERED, e.getMessage());
        } catch (WebApplicationException e) {
            return result(Status.WRONG_URL, e.getMessage());
        } catch (ProcessingException e) {
            return result(networkStatus(e), e.getMessage());
        }
    }

    private static Status networkStatus(Throwable e) {
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof UnknownHostException) return Status.UNKNOWN_HOST;
            if (t instanceof ConnectException) return Status.CANT_CONNECT;
            if (t instanceof InterruptedIOException) return Status.TIMEOUT;
        }
        return Status.WRONG_URL;
    }

    private static ServiceCredentialsValidationResult result(Status status, String message) {
        return new ServiceCredentialsValidationResult(status, message);
    }
}
