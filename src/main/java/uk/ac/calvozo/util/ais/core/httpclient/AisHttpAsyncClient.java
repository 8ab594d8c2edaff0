package uk.ac.calvozo.util.ais.core.httpclient;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * Sends an {@link AisHttpRequest} with the given HTTP method and maps the answer to the given type.
 * Every failure reaches the caller as an {@link uk.ac.calvozo.util.ais.core.exception.AisHttpException}.
 */
public interface AisHttpAsyncClient {

    <T> CompletableFuture<T> sendRequestAsync(String method, AisHttpRequest request, TypeReference<T> typeReference);

    <T> T sendRequest(String method, AisHttpRequest request, TypeReference<T> typeReference, long timeout, TimeUnit unit);

}
