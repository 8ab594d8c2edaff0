package uk.ac.calvozo.util.ais.apim;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.concurrent.CompletableFuture;

import uk.ac.calvozo.util.ais.core.httpclient.AisHttpRequest;

/**
 * Contract for client operations to generalise AIS service implementations.
 */
public interface AisHttpOperations {

    <T> CompletableFuture<T> getAsync(AisHttpRequest request, TypeReference<T> typeReference);

    <T> CompletableFuture<T> postAsync(AisHttpRequest request, TypeReference<T> typeReference);

    <T> CompletableFuture<T> putAsync(AisHttpRequest request, TypeReference<T> typeReference);

    <T> CompletableFuture<T> deleteAsync(AisHttpRequest request, TypeReference<T> typeReference);

    <T> T get(AisHttpRequest request, TypeReference<T> typeReference);

    <T> T post(AisHttpRequest request, TypeReference<T> typeReference);

    <T> T put(AisHttpRequest request, TypeReference<T> typeReference);

    <T> T delete(AisHttpRequest request, TypeReference<T> typeReference);

}
