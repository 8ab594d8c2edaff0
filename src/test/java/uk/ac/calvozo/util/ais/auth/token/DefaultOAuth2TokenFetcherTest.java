/*
 * Tests DefaultOAuth2TokenFetcher against a stub HttpRequestExecutor that returns prebuilt futures
 * instead of contacting a server. The success case captures the outgoing request to check it is a
 * form POST to the credentials' authority. That request must carry the client id, secret, scope
 * and the client_credentials grant, and the JSON reply must be mapped onto an AccessToken. The
 * failure cases check that an HTTP 400 reply and a future failed with a socket timeout both
 * surface as TokenFetchException.
 */
package uk.ac.calvozo.util.ais.auth.token;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.http.HttpResponse;
import org.apache.http.ProtocolVersion;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.util.EntityUtils;
import org.junit.Test;

import uk.ac.calvozo.util.ais.auth.credentials.OAuth2ClientCredentials;
import uk.ac.calvozo.util.ais.auth.exception.TokenFetchException;
import uk.ac.calvozo.util.ais.auth.model.OAuth2TokenFetchParameters;
import uk.ac.calvozo.util.ais.core.httpclient.HttpRequestExecutor;

public class DefaultOAuth2TokenFetcherTest {

    /**
     * The first argument, authority, is where the fetcher posts; the success test asserts that the
     * request URI equals it.
     */
    private static final OAuth2ClientCredentials credentials = new OAuth2ClientCredentials("authority", "clientId", "clientSecret");
    private final ObjectMapper objectMapper = new ObjectMapper();

    @Test
    public void apply_fetchTokenSuccess() {
        // Arrange
        AtomicReference<HttpUriRequest> dumpRequest = new AtomicReference<>();

        // Records the request in an AtomicReference so it can be inspected after apply returns,
        // then answers with an already completed future holding a 200 JSON response.
        HttpRequestExecutor<HttpUriRequest, HttpResponse> requestExecutor = req -> {
            // Capture the outgoing request and answer with a successful token response
            dumpRequest.set(req);
            return CompletableFuture.completedFuture(createHttpResponse());
        };

        // Passed as requestExecutor::execute, so the fetcher reaches the stub only through its
        // execute method.
        DefaultOAuth2TokenFetcher aisOAuth2TokenFetcher = new DefaultOAuth2TokenFetcher(objectMapper, requestExecutor::execute);

        OAuth2TokenFetchParameters parameters = new OAuth2TokenFetchParameters(credentials, "scope");

        // Act
        AccessToken accessToken = aisOAuth2TokenFetcher.apply(parameters);

        // Assert
        assertNotNull(accessToken);
        assertEquals("token", accessToken.getTokenValue());
        assertEquals("Bearer", accessToken.getTokenType());
        // getExpiresIn returns an object, so longValue() selects the long overload of assertEquals
        // for the 3600 from the JSON.
        assertEquals(3600L, accessToken.getExpiresIn().longValue());

        // Validate the dump request object
        HttpUriRequest request = dumpRequest.get();
        assertEquals("POST", request.getMethod());
        assertEquals("authority", request.getURI().toString());
        // Only entity-enclosing requests carry a body, so the cast below depends on this check
        // passing.
        assertTrue(request instanceof HttpEntityEnclosingRequestBase);
        HttpEntityEnclosingRequestBase entityRequest = (HttpEntityEnclosingRequestBase) request;
        try {
            String entity = EntityUtils.toString(entityRequest.getEntity());
            // Using contains rather than equality leaves the order of the form fields
            // unconstrained; each pair must still appear as key=value.
            assertTrue(entity.contains("client_id=clientId"));
            assertTrue(entity.contains("client_secret=clientSecret"));
            assertTrue(entity.contains("scope=scope"));
            assertTrue(entity.contains("grant_type=client_credentials"));
        } catch (Exception e) {
            fail("Failed to read request entity");
        }
    }

    @Test(expected = TokenFetchException.class)
    public void apply_fetchTokenFailed_throwTokenFetchException() {
        // Arrange

        // Create a dummy HTTP response with an error code
        HttpResponse errorResponse = new BasicHttpResponse(new ProtocolVersion("HTTP", 1, 1),
            400, "Bad Request");
        // There is no body at all, so the exception is expected to come from the 400 status, with
        // no JSON to parse.
        errorResponse.setEntity(null);

        HttpRequestExecutor<HttpUriRequest, HttpResponse> requestExecutor =
            req -> CompletableFuture.completedFuture(errorResponse);

        DefaultOAuth2TokenFetcher aisOAuth2TokenFetcher = new DefaultOAuth2TokenFetcher(objectMapper, requestExecutor::execute);

        OAuth2TokenFetchParameters parameters = new OAuth2TokenFetchParameters(credentials, "scope");

        // Act
        aisOAuth2TokenFetcher.apply(parameters);

        // Assert (expecting exception)
    }

    @Test(expected = TokenFetchException.class)
    public void apply_requestTimeout_throwTokenFetchException() {
        // Arrange

        HttpRequestExecutor<HttpUriRequest, HttpResponse> requestExecutor = req -> {
            // Simulate a request timeout
            CompletableFuture<HttpResponse> future = new CompletableFuture<>();
            // The future fails instead of yielding a response; the fetcher must turn that failure
            // into TokenFetchException for the expected annotation to pass.
            future.completeExceptionally(new SocketTimeoutException("Request timeout"));
            return future;
        };
        DefaultOAuth2TokenFetcher aisOAuth2TokenFetcher = new DefaultOAuth2TokenFetcher(objectMapper, requestExecutor::execute);

        OAuth2TokenFetchParameters parameters = new OAuth2TokenFetchParameters(credentials, "scope");

        // Act
        aisOAuth2TokenFetcher.apply(parameters);

        // Assert (expecting exception)
    }

    /**
     * Builds a 200 OK response whose entity streams the token JSON that the success test expects
     * to see mapped.
     */
    private HttpResponse createHttpResponse() {
        // Create a dummy JSON response
        String jsonToken = "{\"access_token\":\"token\",\"token_type\":\"Bearer\",\"expires_in\":3600}";
        InputStream inputStream = new ByteArrayInputStream(jsonToken.getBytes());

        // Create an HttpEntity with the JSON response
        BasicHttpEntity httpEntity = new BasicHttpEntity();
        httpEntity.setContent(inputStream);
        // String length equals the byte count only because this JSON is plain ASCII; non-ASCII
        // content would make this length wrong.
        httpEntity.setContentLength(jsonToken.length());
        httpEntity.setContentType(ContentType.APPLICATION_JSON.toString());
        httpEntity.setContentEncoding(new BasicHeader("Content-Encoding", "UTF-8"));

        HttpResponse successResponse = new BasicHttpResponse(new ProtocolVersion("HTTP", 1, 1),
            200, "OK");
        successResponse.setEntity(httpEntity);
        return successResponse;
    }

}
