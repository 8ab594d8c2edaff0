package uk.ac.calvozo.util.ais.core.httpclient;

import com.fasterxml.jackson.core.type.TypeReference;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import uk.ac.calvozo.util.ais.core.exception.AisHttpException;
import uk.ac.calvozo.util.ais.core.exception.AisHttpException.ErrorType;

/**
 * Builds, executes and handles each request with the given parts. A failure of any step reaches the
 * caller as an {@link AisHttpException}: no connection, an I/O failure or a wait that runs out is a
 * CONNECTION_ERROR, and anything the parts do not map themselves is OTHERS.
 *
 * @param <Q> the HTTP client's request type
 * @param <S> the HTTP client's response type
 */
public class AisHttpAsyncClientBase<Q, S> implements AisHttpAsyncClient {

    private final HttpRequestBuilder<Q> requestBuilder;
    private final AisHttpResponseHandler<S> responseHandler;
    private final HttpRequestExecutor<Q, S> requestExecutor;

    public AisHttpAsyncClientBase(final HttpRequestBuilder<Q> requestBuilder, final AisHttpResponseHandler<S> responseHandler,
                                  final HttpRequestExecutor<Q, S> requestExecutor) {
        this.requestBuilder = requestBuilder;
        this.responseHandler = responseHandler;
        this.requestExecutor = requestExecutor;
    }

    @Override
    public <T> CompletableFuture<T> sendRequestAsync(final String method, final AisHttpRequest request,
                                                     final TypeReference<T> typeReference) {
        // Building runs on the caller's thread, so a failure to build or authorise fails the
        // returned future rather than being thrown.
        return CompletableFuture.completedFuture(request)
                .thenApply(item -> requestBuilder.buildHttpRequest(method, item))
                .thenCompose(requestExecutor::execute)
                .thenApply(response -> responseHandler.handleResponse(response, typeReference))
                .exceptionally(ex -> {
                    throw toAisHttpException(ex);
                });
    }

    @Override
    public <T> T sendRequest(final String method, final AisHttpRequest request, final TypeReference<T> typeReference,
                             final long timeout, final TimeUnit unit) {
        try {
            return sendRequestAsync(method, request, typeReference).get(timeout, unit);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw toAisHttpException(e);
        } catch (ExecutionException | TimeoutException e) {
            throw toAisHttpException(e);
        }
    }

    private static AisHttpException toAisHttpException(final Throwable ex) {
        Throwable cause = ex;
        while ((cause instanceof CompletionException || cause instanceof ExecutionException) && cause.getCause() != null) {
            cause = cause.getCause();
        }
        if (cause instanceof AisHttpException) {
            return (AisHttpException) cause;
        }
        if (cause instanceof IOException || cause instanceof TimeoutException) {
            return new AisHttpException(ErrorType.CONNECTION_ERROR, String.valueOf(cause), cause);
        }
        return new AisHttpException(ErrorType.OTHERS, String.valueOf(cause), cause);
    }

}
