package uk.ac.calvozo.util.ais.core.httpclient;

import java.util.concurrent.CompletableFuture;

/**
 * Submits a request to the underlying HTTP client.
 *
 * @param <Q> the HTTP client's request type
 * @param <S> the HTTP client's response type
 */
@FunctionalInterface
public interface HttpRequestExecutor<Q, S> {

    CompletableFuture<S> execute(Q request);

}
