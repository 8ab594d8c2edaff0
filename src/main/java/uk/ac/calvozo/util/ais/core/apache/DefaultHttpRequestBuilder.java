/*
 * Turns an AisHttpRequest into an Apache HttpUriRequest. The path is encoded and joined to the
 * configured base URL, a non-null body is serialized as JSON, query parameters are appended to the
 * URI, and the bapi headers are added before the request's own headers.
 */
package uk.ac.calvozo.util.ais.core.apache;

import java.net.URISyntaxException;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.entity.EntityBuilder;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;

import uk.ac.calvozo.util.ais.core.helpers.AisApimConstants;
import uk.ac.calvozo.util.ais.core.httpclient.AisHttpRequest;
import uk.ac.calvozo.util.ais.core.httpclient.HttpRequestBuilder;
import uk.ac.calvozo.util.ais.core.json.AisJsonConverter;
import uk.ac.calvozo.util.ais.core.properties.AisApimProperties;
import uk.ac.calvozo.util.collections.Pair;

public class DefaultHttpRequestBuilder implements HttpRequestBuilder<HttpUriRequest> {

    private final AisJsonConverter jsonConverter;
    private final AisApimProperties properties;

    public DefaultHttpRequestBuilder(final AisJsonConverter jsonConverter, final AisApimProperties properties) {
        this.jsonConverter = jsonConverter;
        this.properties = properties;
    }

    @Override
    public HttpUriRequest buildHttpRequest(final String method, final AisHttpRequest request) {

        final RequestBuilder builder = RequestBuilder.create(method)
                .setUri(getUri(properties.getBaseUrl(), request.getPath()));

        // A null body sends no entity and no Content-Type header.
        if (request.getBody() != null) {
            builder.setEntity(EntityBuilder.create()
                    .setContentType(ContentType.APPLICATION_JSON)
                    .setText(jsonConverter.toJsonString(request.getBody()))
                    .build());
        }

        // addParameter is used, so repeated names produce repeated query parameters. They go into
        // the URI itself, so a POST or PUT without a body does not turn them into a form body.
        final URIBuilder uri = new URIBuilder(builder.getUri());
        request.getQueryParams().forEach(item -> uri.addParameter(item.getLeft(), item.getRight()));
        builder.setUri(uri.toString());

        // setHeader replaces any header of the same name, so a request header named like a
        // required one overrides it.
        getAisRequiredHeaders(request).forEach(item -> builder.setHeader(item.getLeft(), item.getRight()));
        request.getHeaders().forEach(item -> builder.setHeader(item.getLeft(), item.getRight()));

        return builder.build();
    }

    /**
     * The correlation and request ids come from each request, while the channel and app ids come
     * from the shared properties.
     */
    protected List<Pair<String, String>> getAisRequiredHeaders(final AisHttpRequest request) {
        final List<Pair<String, String>> headers = new ArrayList<>();
        headers.add(new Pair<>("bapi-correlation-id", request.getCorrelationId()));
        headers.add(new Pair<>("bapi-channel-id", properties.getBapiChannelId()));
        headers.add(new Pair<>("bapi-app-id", properties.getBapiAppId()));
        headers.add(new Pair<>("bapi-request-id", request.getRequestId()));
        // The timestamp is taken in UTC when the request is built, not when it is sent.
        headers.add(new Pair<>("bapi-request-timestamp", LocalDateTime.now(ZoneOffset.UTC).format(AisApimConstants.BAPI_REQ_TIMESTAMP_FORMAT)));
        return headers;
    }

    private String getUri(final String baseUrl, final String path) {
        // Fails fast when the base URL is null, empty or only whitespace.
        if (StringUtils.isBlank(baseUrl)) {
            throw new IllegalArgumentException("baseUrl cannot be null or empty." );
        }

        try {
            // URIBuilder percent-encodes the path, so a space becomes %20.
            String encodedPath = new URIBuilder().setPath(path).build().toString();
            // Exactly one slash joins the two parts: a base ending in /api/ and the path /v1/items
            // give …/api/v1/items.
            return StringUtils.removeEnd(baseUrl, "/").concat("/").concat(StringUtils.removeStart(encodedPath, "/"));
        } catch (final URISyntaxException e) {
            // Syntax errors surface as IllegalArgumentException, with the URISyntaxException kept
            // as the cause.
            throw new IllegalArgumentException("path is not a valid URI.", e);
        }
    }
}
