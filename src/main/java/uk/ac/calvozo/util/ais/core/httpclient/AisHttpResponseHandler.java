package uk.ac.calvozo.util.ais.core.httpclient;

import com.fasterxml.jackson.core.type.TypeReference;

import uk.ac.calvozo.util.ais.core.exception.AisHttpException;

/**
 * Maps a response of the underlying HTTP client to the requested type.
 *
 * @param <S> the HTTP client's response type
 */
public interface AisHttpResponseHandler<S> {

    /**
     * @throws AisHttpException when the status is not 2xx or the body does not map to the type
     */
    <T> T handleResponse(S response, TypeReference<T> typeReference) throws AisHttpException;

}
