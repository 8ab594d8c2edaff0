/*
 * Caches one access token per key and refreshes it through the caller's supplier when it is
 * missing or within five minutes of expiry. A single lock serializes every lookup, so at most one
 * refresh runs at a time across all keys.
 */
package uk.ac.calvozo.util.ais.auth.token;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Supplier;

public final class TokenCache {

    private static final int TOKEN_EXPIRY_THRESHOLD = 300; // 5 minutes

    private final Map<String, AccessToken> cache = new LinkedHashMap<>();

    private final ReentrantLock lock = new ReentrantLock();

    public AccessToken getAccessToken(final String key, final Supplier<AccessToken> tokenSupplier) {
        lock.lock();

        try {
            AccessToken token = cache.get(key);
            // A token expiring in 4 minutes is refreshed; one expiring in 6 minutes is reused.
            if (token == null || isExpiringSoon(token)) {
                token = tokenSupplier.get();
                cache.put(key, token);
            }
            return token;
        } finally {
            lock.unlock();
        }
    }

    private boolean isExpiringSoon(final AccessToken token) {
        final Instant threshold = Instant.now().plusSeconds(TOKEN_EXPIRY_THRESHOLD);
        return token.getExpiryTime().isBefore(threshold);
    }

}
