// Stand-in for the Hub client library's verdict on Hub's address and a service's credentials.
package jetbrains.jetpass.client.accounts;

public class ServiceCredentialsValidationResult {
    public enum Status {
        OK("Hub is reachable and the service credentials are valid"),
        EMPTY_URL("Hub URL is empty"),
        MALFORMED_URL("Hub URL is malformed"),
        UNKNOWN_HOST("Hub host is unknown"),
        CANT_CONNECT("Cannot connect to Hub"),
        TIMEOUT("Connection to Hub timed out"),
        WRONG_URL("No Hub found at the URL"),
        SERVICE_CREDENTIALS_UNDEFINED("Service credentials are not defined"),
        SERVICE_NOT_REGISTERED("Service is not registered in Hub"),
        SERVICE_WRONG_SECRET("Service secret is wrong"),
        SERVICE_NOT_VERIFIED("Service is not trusted by Hub");

        private final String message;

        Status(String message) { this.message = message; }

        public String getMessage() { return message; }
    }

    private final Status status;
    private final String message;

    public ServiceCredentialsValidationResult(Status status, String message) {
        this.status = status;
        this.message = message;
    }

    public Status getStatus() { return status; }

    public String getMessage() { return message; }
}
