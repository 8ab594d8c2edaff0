/*
 * Tests how AisHttpAsyncClientBase turns raw HTTP outcomes into results or into AisHttpException
 * error types. Each client is wired with a request builder that just returns the request path, the
 * real DefaultAisHttpResponseHandler over a Jackson converter, and a test executor that returns a
 * prepared CompletableFuture of an Apache HttpResponse. Only the client's handling of executor
 * results, the handler and timeouts is under test. Synchronous calls throw the AisHttpException
 * directly, while asynchronous ones deliver it as the cause of an ExecutionException.
 */
package uk.ac.calvozo.util.ais.core.httpclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.ConnectException;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;
import org.junit.Test;

import uk.ac.calvozo.util.ais.apim.stutalk.json.StuTalkJsonConverterImpl;
import uk.ac.calvozo.util.ais.core.apache.DefaultAisHttpResponseHandler;
import uk.ac.calvozo.util.ais.core.exception.AisHttpException;
import uk.ac.calvozo.util.ais.core.exception.AisHttpException.ErrorType;

public class AisHttpAsyncClientBaseTest {

    private static final TypeReference<Map<String, String>> STUDENT = new TypeReference<>() { };
    private static final AisHttpRequest REQUEST = new AisHttpRequest("/students/1");

    /**
     * A 404 with a JSON error body is not decoded; the status and the untouched body must appear
     * on the exception.
     */
    @Test
    public void sendRequest_nonSuccessStatus_givesStatusCodeErrorWithStatusAndBody() {
        // Act
        final AisHttpException e = sendFailing(request -> CompletableFuture.completedFuture(response(404, "{\"error\":\"gone\"}")));

        // Assert
        assertEquals(ErrorType.HTTP_STATUS_CODE_ERROR, e.getErrorType());
        assertEquals(Integer.valueOf(404), e.getStatusCode());
        assertEquals("{\"error\":\"gone\"}", e.getResponseBody());
    }

    /**
     * The JSON array [1, 2] cannot map to Map<String, String>, so decoding fails despite the 200
     * status, and the raw text is kept on the exception.
     */
    @Test
    public void sendRequest_bodyThatDoesNotMap_givesMalformedResponseError() {
        // Act
        final AisHttpException e = sendFailing(request -> CompletableFuture.completedFuture(response(200, "[1, 2]")));

        // Assert
        assertEquals(ErrorType.MALFORMED_RESPONSE_ERROR, e.getErrorType());
        assertEquals("[1, 2]", e.getResponseBody());
    }

    /**
     * A future that never completes makes the call outlive the 200 ms limit set in sendFailing;
     * the timeout must surface as CONNECTION_ERROR.
     */
    @Test
    public void sendRequest_outlivesTimeout_givesConnectionError() {
        // Act
        final AisHttpException e = sendFailing(request -> new CompletableFuture<>());

        // Assert
        assertEquals(ErrorType.CONNECTION_ERROR, e.getErrorType());
    }

    /**
     * The asynchronous path does not throw at the call site: the executor's ConnectException must
     * come back through get as an ExecutionException whose cause is an AisHttpException typed
     * CONNECTION_ERROR.
     */
    @Test
    public void sendRequestAsync_failedFuture_failsWithConnectionError() {
        // Arrange
        final AisHttpAsyncClient client = client(request -> CompletableFuture.failedFuture(new ConnectException("refused")));

        // Act
        final ExecutionException e = assertThrows(ExecutionException.class,
                () -> client.sendRequestAsync("GET", REQUEST, STUDENT).get(5, TimeUnit.SECONDS));

        // Assert
        assertEquals(ErrorType.CONNECTION_ERROR, ((AisHttpException) e.getCause()).getErrorType());
    }

    /**
     * A 204 response has no entity, so the result is expected to be null rather than a decoding
     * failure.
     */
    @Test
    public void sendRequest_successWithoutBody_givesNull() {
        // Arrange
        final AisHttpAsyncClient client = client(request -> CompletableFuture.completedFuture(response(204, null)));

        // Act & Assert
        assertNull(client.sendRequest("DELETE", REQUEST, STUDENT, 5, TimeUnit.SECONDS));
    }

    /**
     * The 200 ms timeout keeps the never-completing case short; the other cases complete at once.
     */
    private static AisHttpException sendFailing(final HttpRequestExecutor<String, HttpResponse> executor) {
        return assertThrows(AisHttpException.class,
                () -> client(executor).sendRequest("GET", REQUEST, STUDENT, 200, TimeUnit.MILLISECONDS));
    }

    private static AisHttpAsyncClient client(final HttpRequestExecutor<String, HttpResponse> executor) {
        // The builder lambda makes the built request a plain String, which matches the executor's
        // String input type.
        return new AisHttpAsyncClientBase<>((method, request) -> request.getPath(),
                new DefaultAisHttpResponseHandler(new StuTalkJsonConverterImpl(new ObjectMapper())), executor);
    }

    private static HttpResponse response(final int status, final String body) {
        final HttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, status, "reason");
        // A null body leaves the response with no entity at all, which is not the same as an empty
        // body.
        if (body != null) {
            response.setEntity(new StringEntity(body, "UTF-8"));
        }
        return response;
    }

}
