/*
 * Bridges the Apache callback API to CompletableFuture. Each execute call creates one future and
 * completes it from whichever of the three callback methods the client invokes.
 */
package uk.ac.calvozo.util.ais.core.apache;

import java.util.concurrent.CompletableFuture;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.concurrent.FutureCallback;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;

import uk.ac.calvozo.util.ais.core.httpclient.HttpRequestExecutor;

/**
 * Submits requests to a started Apache async client and completes a future from its callback.
 */
public class DefaultHttpRequestExecutor implements HttpRequestExecutor<HttpUriRequest, HttpResponse> {

    private final CloseableHttpAsyncClient httpAsyncClient;

    public DefaultHttpRequestExecutor(final CloseableHttpAsyncClient httpAsyncClient) {
        this.httpAsyncClient = httpAsyncClient;
    }

    @Override
    public CompletableFuture<HttpResponse> execute(final HttpUriRequest request) {
        final CompletableFuture<HttpResponse> future = new CompletableFuture<>();
        httpAsyncClient.execute(request, new FutureCallback<HttpResponse>() {
            @Override
            public void completed(final HttpResponse response) {
                // The response is handed on unread; reading its body and checking its status is
                // left to the response handler.
                future.complete(response);
            }

            @Override
            public void failed(final Exception ex) {
                // The exception passes through unwrapped, so an IOException from the client stays
                // the direct cause that later error mapping inspects.
                future.completeExceptionally(ex);
            }

            @Override
            public void cancelled() {
                // A cancelled exchange ends the future with a CancellationException for anyone
                // waiting on it.
                future.cancel(false);
            }
        });
        return future;
    }

}
