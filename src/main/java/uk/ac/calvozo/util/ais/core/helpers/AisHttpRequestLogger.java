/*
 * Decorates another AisHttpAsyncClient with logging while results and exceptions pass through.
 * Before each call it logs the method, path, ids and JSON body at debug level. After the call it
 * logs success at debug or failure at warn. The async and blocking paths share the same two
 * helpers, so their messages look alike.
 */
package uk.ac.calvozo.util.ais.core.helpers;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uk.ac.calvozo.util.ais.core.httpclient.AisHttpAsyncClient;
import uk.ac.calvozo.util.ais.core.httpclient.AisHttpRequest;

/**
 * Logs each request and its outcome, and hands results and failures on unchanged.
 */
public class AisHttpRequestLogger implements AisHttpAsyncClient {

    private static final Logger LOGGER = LoggerFactory.getLogger(AisHttpRequestLogger.class);

    private final ObjectMapper objectMapper;
    private final AisHttpAsyncClient delegate;

    public AisHttpRequestLogger(final ObjectMapper objectMapper, final AisHttpAsyncClient delegate) {
        this.objectMapper = objectMapper;
        this.delegate = delegate;
    }

    @Override
    public <T> CompletableFuture<T> sendRequestAsync(final String method, final AisHttpRequest request,
                                                     final TypeReference<T> typeReference) {
        logRequest(method, request);
        // whenComplete returns a new future with the delegate's result or exception, and it runs
        // the outcome log on whichever thread completes that future.
        return delegate.sendRequestAsync(method, request, typeReference)
                .whenComplete((result, ex) -> logOutcome(method, request, ex));
    }

    @Override
    public <T> T sendRequest(final String method, final AisHttpRequest request, final TypeReference<T> typeReference,
                             final long timeout, final TimeUnit unit) {
        logRequest(method, request);
        try {
            final T result = delegate.sendRequest(method, request, typeReference, timeout, unit);
            // Success is logged only after the delegate returns, so a failure thrown by the
            // delegate, such as a timeout, goes to the catch block instead.
            logOutcome(method, request, null);
            return result;
        } catch (RuntimeException e) {
            // The same exception object is rethrown after the warning, so callers still get the
            // delegate's AisHttpException.
            logOutcome(method, request, e);
            throw e;
        }
    }

    private void logRequest(final String method, final AisHttpRequest request) {
        // The check avoids writing the body as JSON when debug logging is off.
        if (LOGGER.isDebugEnabled()) {
            String body;
            try {
                body = objectMapper.writeValueAsString(request.getBody());
            } catch (JsonProcessingException e) {
                // A body that Jackson cannot write is logged as its toString text instead, so a
                // logging problem never fails the request.
                body = String.valueOf(request.getBody());
            }
            LOGGER.debug("AIS request {} {} (correlation id {}, request id {}): {}", method, request.getPath(),
                    request.getCorrelationId(), request.getRequestId(), body);
        }
    }

    private void logOutcome(final String method, final AisHttpRequest request, final Throwable ex) {
        if (ex == null) {
            LOGGER.debug("AIS request {} {} (request id {}) succeeded.", method, request.getPath(), request.getRequestId());
        } else {
            // Only the exception's message is logged, without its stack trace. The correlation id
            // appears only in the request line logged before the call.
            LOGGER.warn("AIS request {} {} (request id {}) failed: {}", method, request.getPath(), request.getRequestId(),
                    ex.getMessage());
        }
    }

}
