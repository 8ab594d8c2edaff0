/*
 * Exercises DefaultHttpRequestBuilder directly, with a Jackson-backed StuTalk converter and
 * properties from AisSpringConfiguration.aisApimProperties that fix the channel and app ids. The
 * tests cover how a base URL and a path are joined and encoded, how query pairs, caller headers
 * and generated bapi headers combine, how a JSON body is attached, and that a blank base URL is
 * refused.
 */
package uk.ac.calvozo.util.ais.core.apache;

import static org.junit.Assert.assertEquals;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.util.EntityUtils;
import org.junit.Test;

import uk.ac.calvozo.util.ais.apim.config.AisSpringConfiguration;
import uk.ac.calvozo.util.ais.apim.stutalk.json.StuTalkJsonConverterImpl;
import uk.ac.calvozo.util.ais.core.helpers.AisApimConstants;
import uk.ac.calvozo.util.ais.core.httpclient.AisHttpRequest;
import uk.ac.calvozo.util.collections.Pair;

public class DefaultHttpRequestBuilderTest {

    @Test
    public void buildHttpRequest_joinsUrlAndSetsHeadersBodyAndQuery() throws IOException {
        // Arrange
        final AisHttpRequest request = new AisHttpRequest("/students/a b", Map.of("name", "Ann"), List.of(new Pair<>("year", "2024")),
                List.of(new Pair<>("bapi-app-id", "override")), "corr-1");

        // Act
        final HttpUriRequest built = builder("http://h/api/").buildHttpRequest("POST", request);

        // Assert
        assertEquals("http://h/api/students/a%20b?year=2024", built.getURI().toString());
        assertEquals("corr-1", built.getFirstHeader("bapi-correlation-id").getValue());
        assertEquals("channel", built.getFirstHeader("bapi-channel-id").getValue());
        // The caller's bapi-app-id must replace the configured app id, not sit beside it.
        assertEquals(1, built.getHeaders("bapi-app-id").length);
        assertEquals("override", built.getFirstHeader("bapi-app-id").getValue());
        assertEquals(request.getRequestId(), built.getFirstHeader("bapi-request-id").getValue());
        // Parsing with the library's own format is the assertion: it throws if the timestamp does
        // not match.
        LocalDateTime.parse(built.getFirstHeader("bapi-request-timestamp").getValue(), AisApimConstants.BAPI_REQ_TIMESTAMP_FORMAT);
        // A POST with a body must come back as an entity-enclosing request; otherwise the cast
        // throws.
        final HttpEntityEnclosingRequest withBody = (HttpEntityEnclosingRequest) built;
        assertEquals("application/json; charset=UTF-8", withBody.getEntity().getContentType().getValue());
        assertEquals("{\"name\":\"Ann\"}", EntityUtils.toString(withBody.getEntity()));
    }

    /**
     * With a null body, the query pairs must still end up in the URI.
     */
    @Test
    public void buildHttpRequest_postWithoutBody_keepsQueryInUri() {
        // Act
        final HttpUriRequest built = builder("http://h").buildHttpRequest("POST",
                new AisHttpRequest("/s", null, List.of(new Pair<>("a", "1")), List.of(), "c"));

        // Assert
        assertEquals("http://h/s?a=1", built.getURI().toString());
    }

    @Test(expected = IllegalArgumentException.class)
    public void buildHttpRequest_blankBaseUrl_refused() {
        // A whitespace-only base URL counts as blank; the exception may come from creating the
        // properties or from building, since both run on this line.
        builder(" ").buildHttpRequest("GET", new AisHttpRequest("/students"));
    }

    /**
     * The configuration class is constructed directly, outside any Spring context, only to call
     * its properties factory method.
     */
    private static DefaultHttpRequestBuilder builder(final String baseUrl) {
        return new DefaultHttpRequestBuilder(new StuTalkJsonConverterImpl(new ObjectMapper()),
                new AisSpringConfiguration().aisApimProperties("channel", "app", baseUrl));
    }

}
