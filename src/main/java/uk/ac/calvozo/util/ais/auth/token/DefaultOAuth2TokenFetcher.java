/*
 * Fetches an OAuth2 access token by POSTing a form-encoded client-credentials request to the
 * authority URL and parsing the JSON reply into an AccessToken. apply builds the request, hands it
 * to the injected executor, waits on the returned future, then checks the status and parses the
 * body. Every failure leaves as a TokenFetchException: HTTP errors carry the real status and body,
 * while transport, timeout and parse errors carry -1.
 */
package uk.ac.calvozo.util.ais.auth.token;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.entity.EntityBuilder;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

import uk.ac.calvozo.util.ais.auth.exception.TokenFetchException;
import uk.ac.calvozo.util.ais.auth.model.OAuth2TokenFetchParameters;

public final class DefaultOAuth2TokenFetcher implements Function<OAuth2TokenFetchParameters, AccessToken> {

    /**
     * Status recorded when no HTTP status was received, such as on a timeout or connection
     * failure.
     */
    private static final int NON_STANDARD_HTTP_STATUS_CODE = -1;

    private final ObjectMapper objectMapper;
    private final Function<HttpUriRequest, CompletableFuture<HttpResponse>> requestExecutor;

    public DefaultOAuth2TokenFetcher(final ObjectMapper objectMapper,
                                     final Function<HttpUriRequest, CompletableFuture<HttpResponse>> requestExecutor) {
        this.objectMapper = objectMapper;
        this.requestExecutor = requestExecutor;
    }

    @Override
    public AccessToken apply(final OAuth2TokenFetchParameters parameters) {
        final HttpUriRequest accessTokenRequest = createAccessTokenRequest(parameters);
        return sendRequest(accessTokenRequest);
    }

    private AccessToken sendRequest(final HttpUriRequest request) {
        try {
            // Blocks for up to 30 seconds; a slow server surfaces as a TimeoutException, which is
            // wrapped below with status -1.
            final HttpResponse response = requestExecutor.apply(request).get(30, TimeUnit.SECONDS);
            return handleResponse(response);
        } catch (TokenFetchException ex) {
            throw ex;
        } catch (Throwable ex) {
            Throwable cause = ex;
            // Restores the interrupt flag that the blocking get cleared, so callers can still see
            // the interruption.
            if (ex instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            // The future wraps the executor's own failure; unwrapping it reports that cause's
            // message instead of the wrapper's.
            if (ex instanceof ExecutionException) {
                cause = ex.getCause();
            }
            throw new TokenFetchException(String.format("An error occurred while fetching access token from the Authorization Server: %s.", cause.getMessage()),
                    NON_STANDARD_HTTP_STATUS_CODE, null, cause);
        }
    }

    private AccessToken handleResponse(final HttpResponse httpResponse) throws IOException {
        final int statusCode = httpResponse.getStatusLine().getStatusCode();
        final String reasonPhrase =  httpResponse.getStatusLine().getReasonPhrase();
        // The body is read before the status check so that a failed response's body can be
        // attached to the exception.
        final String responseBody = EntityUtils.toString(httpResponse.getEntity());

        // Only 200 counts as success; any other status, including other 2xx codes, fails.
        if (statusCode != HttpStatus.SC_OK) {
            throw new TokenFetchException(String.format("Failed to acquire access token from the Authorization Server: %d - %s.",
                    statusCode, reasonPhrase), statusCode, responseBody);
        }

        return objectMapper.readValue(responseBody, AccessToken.class);
    }

    private HttpUriRequest createAccessTokenRequest(final OAuth2TokenFetchParameters parameters) {
        return RequestBuilder.post(parameters.getAuthority())
                .setEntity(EntityBuilder
                        .create()
                        .setContentType(ContentType.APPLICATION_FORM_URLENCODED)
                        .setParameters(
                            new BasicNameValuePair("grant_type", parameters.getGrantType()),
                            new BasicNameValuePair("client_id", parameters.getClientId()),
                            new BasicNameValuePair("client_secret", parameters.getClientSecret()),
                            new BasicNameValuePair("scope", parameters.getScope()))
                        .build())
                .build();
    }
}
