// Stand-in for the Hub client library's transport: JSON documents over HTTP through the host's JAX-RS client.
package jetbrains.jetpass.client.resource;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import javax.ws.rs.BadRequestException;
import javax.ws.rs.ForbiddenException;
import javax.ws.rs.NotAuthorizedException;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.ProcessingException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.core.Form;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

public final class Rest {
    public static final ObjectMapper JSON = new ObjectMapper()
            .setSerializationInclusion(JsonInclude.Include.NON_NULL)
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);

    public final Client client;
    public final String url;
    public final String auth;

    public Rest(Client client, String url, String auth) {
        this.client = client;
        this.url = url == null ? "" : url.trim().replaceAll("/+$", "");
        this.auth = auth;
    }

    public Rest withAuth(String auth) { return new Rest(client, url, auth); }

    public static String basic(String user, String secret) {
        return "Basic " + Base64.getEncoder().encodeToString((user + ":" + secret).getBytes(StandardCharsets.UTF_8));
    }

    public JsonNode call(String method, String path, Map<String, ?> params, Object body) {
        Invocation.Builder request = client.target(uri(path, params)).request(MediaType.APPLICATION_JSON_TYPE);
        if (auth != null) request.header(HttpHeaders.AUTHORIZATION, auth);
        if (body == null) return read(request.method(method));
        return read(request.method(method, body instanceof Form ? Entity.form((Form) body) : Entity.json(write(body))));
    }

    public <T> T call(String method, String path, Map<String, ?> params, Object body, Class<T> type) {
        return convert(call(method, path, params, body), type);
    }

    public static <T> T convert(JsonNode node, Class<T> type) {
        return node == null || node.isNull() ? null : JSON.convertValue(node, type);
    }

    public URI uri(String path, Map<String, ?> params) {
        StringBuilder s = new StringBuilder(url).append("/api/rest");
        for (String segment : path.split("/")) s.append('/').append(encode(segment));
        char separator = '?';
        if (params != null) for (Map.Entry<String, ?> e : params.entrySet()) {
            if (e.getValue() == null) continue;
            s.append(separator).append(encode(e.getKey())).append('=').append(encode(String.valueOf(e.getValue())));
            separator = '&';
        }
        return URI.create(s.toString());
    }

    private static String encode(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20"); }

    private static String write(Object body) {
        try {
            return JSON.writeValueAsString(body);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Cannot write " + body.getClass().getSimpleName() + " as JSON", e);
        }
    }

    private static JsonNode read(Response response) {
        int status = response.getStatus();
        if (status / 100 != 2) {
            response.bufferEntity();
            throw error(status, describe(response), response);
        }
        try {
            String text = response.readEntity(String.class);
            return text == null || text.isBlank() ? null : JSON.readTree(text);
        } catch (JsonProcessingException e) {
            throw new ProcessingException("Hub answered with no JSON: " + e.getOriginalMessage(), e);
        } finally {
            response.close();
        }
    }

    // The error's JSON field (error or error_description) of a refused request, or null when there is none
    public static String errorField(Response response, String field) {
        try {
            String text = response.hasEntity() ? response.readEntity(String.class) : "";
            JsonNode node = text.isBlank() ? null : JSON.readTree(text);
            return node == null ? null : node.path(field).asText(null);
        } catch (JsonProcessingException | ProcessingException | IllegalStateException e) {
            return null;
        }
    }

    private static String describe(Response response) {
        String description = errorField(response, "error_description");
        if (description == null) description = errorField(response, "error");
        return description != null ? description : "HTTP " + status(response);
    }

    private static String status(Response r) { return r.getStatus() + " " + r.getStatusInfo().getReasonPhrase(); }

    private static WebApplicationException error(int status, String message, Response response) {
        switch (status) {
            case 400: return new BadRequestException(message, response);
            case 401: return new NotAuthorizedException(message, response);
            case 403: return new ForbiddenException(message, response);
            case 404: return new NotFoundException(message, response);
            default: return new WebApplicationException(message, response);
        }
    }
}
