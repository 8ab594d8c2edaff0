package uk.ac.calvozo.util.ais.core.httpclient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import uk.ac.calvozo.util.collections.Pair;

/**
 * An immutable APIM request: a path relative to the base URL and, optionally, a body (JSON-encoded
 * when sent), query parameters, headers and a correlation id. A new UUID stands in for a correlation
 * id that is not given, and every request carries its own request id.
 */
public final class AisHttpRequest {

    private final String path;
    private final Object body;
    private final List<Pair<String, String>> queryParams;
    private final List<Pair<String, String>> headers;
    private final String correlationId;
    private final String requestId;

    public AisHttpRequest(final String path) {
        this(path, null);
    }

    public AisHttpRequest(final String path, final Object body) {
        this(path, body, null, null, null);
    }

    public AisHttpRequest(final String path, final Object body, final List<Pair<String, String>> queryParams,
                          final List<Pair<String, String>> headers, final String correlationId) {
        this(path, body, queryParams, headers, correlationId == null ? UUID.randomUUID().toString() : correlationId,
                UUID.randomUUID().toString());
    }

    private AisHttpRequest(final String path, final Object body, final List<Pair<String, String>> queryParams,
                           final List<Pair<String, String>> headers, final String correlationId, final String requestId) {
        this.path = path;
        this.body = body;
        this.queryParams = queryParams == null ? Collections.emptyList() : List.copyOf(queryParams);
        this.headers = headers == null ? Collections.emptyList() : List.copyOf(headers);
        this.correlationId = correlationId;
        this.requestId = requestId;
    }

    /**
     * @return a copy of this request, with the same ids, that also carries the given header.
     */
    public AisHttpRequest withHeader(final String name, final String value) {
        final List<Pair<String, String>> newHeaders = new ArrayList<>(headers);
        newHeaders.add(new Pair<>(name, value));
        return new AisHttpRequest(path, body, queryParams, newHeaders, correlationId, requestId);
    }

    public String getPath() {
        return path;
    }

    public Object getBody() {
        return body;
    }

    public List<Pair<String, String>> getQueryParams() {
        return queryParams;
    }

    public List<Pair<String, String>> getHeaders() {
        return headers;
    }

    public String getCorrelationId() {
        return correlationId;
    }

    public String getRequestId() {
        return requestId;
    }

}
