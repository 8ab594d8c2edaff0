/*
 * Adapts the AIS HTTP operations contract to one shared AisHttpAsyncClient by passing each
 * operation's HTTP method name through with the caller's request and response type. The
 * asynchronous methods return the client's future as is. The blocking methods pass the stored
 * timeout in seconds as well. Subclasses supply the client and the timeout through the
 * constructor, and every method on an instance reuses that same client.
 */
package uk.ac.calvozo.util.ais.apim;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import uk.ac.calvozo.util.ais.core.httpclient.AisHttpAsyncClient;
import uk.ac.calvozo.util.ais.core.httpclient.AisHttpRequest;

public abstract class AbstractAisHttpClientTemplate implements AisHttpOperations {

    /**
     * These method names are the only thing that tells the four asynchronous and four blocking
     * operations apart when they reach sendRequestAsync or sendRequest.
     */
    protected static final String GET_METHOD = "GET";
    protected static final String POST_METHOD = "POST";
    protected static final String PUT_METHOD = "PUT";
    protected static final String DELETE_METHOD = "DELETE";

    protected final AisHttpAsyncClient httpAsyncClient;
    /**
     * Read on every blocking call and always passed as TimeUnit.SECONDS, so a value of 60 lets a
     * blocking call wait 60 seconds. It is not final, so a subclass may change it after
     * construction.
     */
    protected long timeout;

    protected AbstractAisHttpClientTemplate(AisHttpAsyncClient httpAsyncClient, long timeout) {
        this.httpAsyncClient = httpAsyncClient;
        this.timeout = timeout;
    }

    @Override
    public <T> CompletableFuture<T> getAsync(AisHttpRequest request, TypeReference<T> typeReference) {
        return httpAsyncClient.sendRequestAsync(GET_METHOD, request, typeReference);
    }

    @Override
    public <T> CompletableFuture<T> postAsync(AisHttpRequest request, TypeReference<T> typeReference) {
        return httpAsyncClient.sendRequestAsync(POST_METHOD, request, typeReference);
    }

    @Override
    public <T> CompletableFuture<T> putAsync(AisHttpRequest request, TypeReference<T> typeReference) {
        return httpAsyncClient.sendRequestAsync(PUT_METHOD, request, typeReference);
    }

    @Override
    public <T> CompletableFuture<T> deleteAsync(AisHttpRequest request, TypeReference<T> typeReference) {
        return httpAsyncClient.sendRequestAsync(DELETE_METHOD, request, typeReference);
    }

    @Override
    public <T> T get(AisHttpRequest request, TypeReference<T> typeReference) {
        return httpAsyncClient.sendRequest(GET_METHOD, request, typeReference, timeout, TimeUnit.SECONDS);
    }

    @Override
    public <T> T post(AisHttpRequest request, TypeReference<T> typeReference) {
        return httpAsyncClient.sendRequest(POST_METHOD, request, typeReference, timeout, TimeUnit.SECONDS);
    }

    @Override
    public <T> T put(AisHttpRequest request, TypeReference<T> typeReference) {
        return httpAsyncClient.sendRequest(PUT_METHOD, request, typeReference, timeout, TimeUnit.SECONDS);
    }

    @Override
    public <T> T delete(AisHttpRequest request, TypeReference<T> typeReference) {
        return httpAsyncClient.sendRequest(DELETE_METHOD, request, typeReference, timeout, TimeUnit.SECONDS);
    }

}
