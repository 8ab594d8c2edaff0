/*
 * Tests TokenCache.getAccessToken, which takes a key and a supplier. An empty cache returns the
 * supplied token, and a token with a long lifetime is returned again instead of calling the
 * supplier. A short-lived token is replaced by a fresh supply, and concurrent callers on one key
 * invoke the supplier only once.
 */
package uk.ac.calvozo.util.ais.auth.token;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import org.junit.Test;

public class TokenCacheTest {

    @Test
    public void getAccessToken_noCachedToken_returnsSuppliedToken() {
        // Arrange
        TokenCache tokenCache = new TokenCache();
        AccessToken token = new AccessToken("token", "Bearer", 3600L);

        // Act
        AccessToken result = tokenCache.getAccessToken("scope", () -> token);

        // Assert
        assertEquals(token, result);
    }

    @Test
    public void getAccessToken_expiringToken_fetchesNewToken() {
        // Arrange
        TokenCache tokenCache = new TokenCache();
        // Sixty seconds counts as too close to expiry, so the second call must use the supplier
        // and return newToken.
        AccessToken expiringToken = new AccessToken("expiringToken", "Bearer", 60L);
        AccessToken newToken = new AccessToken("newToken", "Bearer", 3600L);

        // Act
        tokenCache.getAccessToken("scope", () -> expiringToken); // Cache the expiring token
        AccessToken result = tokenCache.getAccessToken("scope", () -> newToken); // Fetch new token

        // Assert
        assertEquals(newToken, result);
    }

    @Test
    public void getAccessToken_nonExpiringToken_returnsCachedToken() {
        // Arrange
        TokenCache tokenCache = new TokenCache();
        // Both tokens last 3600 seconds, but their distinct values let the assert tell which one
        // came back.
        AccessToken cachedToken = new AccessToken("expiringToken", "Bearer", 3600L);
        AccessToken newToken = new AccessToken("token", "Bearer", 3600L);

        // Act
        tokenCache.getAccessToken("scope", () -> cachedToken); // Cache the non-expiring token
        AccessToken result = tokenCache.getAccessToken("scope", () -> newToken); // Request the token again

        // Assert
        assertEquals(cachedToken, result);
    }

    @Test
    public void getAccessToken_whenConcurrentRequest_fetchOnlyOnce() throws InterruptedException {
        TokenCache tokenCache = new TokenCache();
        AccessToken newToken = new AccessToken("token", "Bearer", 3600L);

        // Counts supplier calls across threads; an atomic counter keeps increments from concurrent
        // threads from being lost.
        AtomicInteger count = new AtomicInteger();
        Supplier<AccessToken> tokenSupplier = () -> {
            count.getAndIncrement();
            return newToken;
        };

        Thread threadA = new Thread(() -> tokenCache.getAccessToken("scope", tokenSupplier));
        Thread threadB = new Thread(() -> tokenCache.getAccessToken("scope", tokenSupplier));
        Thread threadC = new Thread(() -> tokenCache.getAccessToken("scope", tokenSupplier));

        threadA.start();
        threadB.start();
        threadC.start();

        // Joining all three before asserting ensures every getAccessToken call has finished and
        // its increment is visible.
        threadA.join();
        threadB.join();
        threadC.join();

        // Assert
        assertEquals(1, count.get()); // Only one fetch operation should have occurred
    }



}
