package uk.ac.calvozo.util.ais.core.httpclient;

/**
 * Turns an {@link AisHttpRequest} into a request of the underlying HTTP client.
 *
 * @param <Q> the HTTP client's request type
 */
public interface HttpRequestBuilder<Q> {

    Q buildHttpRequest(String method, AisHttpRequest request);

}
