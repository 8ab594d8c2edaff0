/*
 * Exercises OAuth2ClientCredentialsAuthenticator with a stub token fetcher and a real TokenCache.
 * A token placed in the cache beforehand is returned when the request allows caching. A fresh
 * fetch happens when the cache is empty or the request sets its skip flag. A TokenFetchException
 * thrown by the fetcher reaches the caller as an AuthenticationException. Results are checked for
 * scope, token value, type and the expiry window implied by each token's lifetime.
 */
package uk.ac.calvozo.util.ais.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.function.Function;

import org.junit.Test;

import uk.ac.calvozo.util.ais.auth.credentials.OAuth2ClientCredentials;
import uk.ac.calvozo.util.ais.auth.exception.AuthenticationException;
import uk.ac.calvozo.util.ais.auth.exception.TokenFetchException;
import uk.ac.calvozo.util.ais.auth.model.ClientCredentialsRequest;
import uk.ac.calvozo.util.ais.auth.model.ClientCredentialsResult;
import uk.ac.calvozo.util.ais.auth.model.OAuth2TokenFetchParameters;
import uk.ac.calvozo.util.ais.auth.token.AccessToken;
import uk.ac.calvozo.util.ais.auth.token.TokenCache;

public class OAuth2ClientCredentialsAuthenticatorTest {

    /**
     * The client id here is part of the cache key the tests seed, so changing it would break the
     * cached-token cases.
     */
    private final OAuth2ClientCredentials credentials = new OAuth2ClientCredentials("test_url", "clientId", "clientSecret");

    private final AccessToken newToken = new AccessToken("new_token", "Bearer", 3600L);

    /**
     * Ignores its parameters and always yields the 3600-second token, so any result carrying
     * new_token proves a fetch happened.
     */
    private final Function<OAuth2TokenFetchParameters, AccessToken> tokenFetcher = oAuth2TokenFetchParameters -> newToken;


    @Test
    public void authenticate_validRequestWithCache_returnsCachedToken() throws AuthenticationException {
        // Arrange
        TokenCache tokenCache = new TokenCache();
        OAuth2ClientCredentialsAuthenticator authenticator = new OAuth2ClientCredentialsAuthenticator(credentials, tokenFetcher, tokenCache);
        AccessToken cachedToken = new AccessToken("cached_token", "Bearer", 1800L);
        // Seeds the cache through its supplier. The test relies on the authenticator looking up
        // the key built as client id, '#', scope; otherwise it would miss this entry and return
        // new_token.
        tokenCache.getAccessToken("clientId#scope", () -> cachedToken); // Cache the token

        ClientCredentialsRequest request = new ClientCredentialsRequest("scope", false);

        // Act
        ClientCredentialsResult result = authenticator.authenticate(request);

        // Assert
        assertEquals("scope", result.getScope());
        assertEquals("cached_token", result.getAccessToken());
        assertEquals("Bearer", result.getTokenType());
        assertFalse(result.isExpired());
        // The cached token lives 1800 seconds, so it is not expiring within 1799 seconds but is
        // within 1801, bracketing its lifetime.
        assertFalse(result.isExpiringAfter(1799));
        assertTrue(result.isExpiringAfter(1801));
    }

    @Test
    public void authenticate_validRequestWithoutCache_fetchesNewToken() throws AuthenticationException {
        // Arrange
        TokenCache tokenCache = new TokenCache();
        OAuth2ClientCredentialsAuthenticator authenticator = new OAuth2ClientCredentialsAuthenticator(credentials, tokenFetcher, tokenCache);
        ClientCredentialsRequest request = new ClientCredentialsRequest("scope", false);

        // Act
        ClientCredentialsResult result = authenticator.authenticate(request);

        // Assert
        assertEquals("scope", result.getScope());
        assertEquals("new_token", result.getAccessToken());
        assertEquals("Bearer", result.getTokenType());
        assertFalse(result.isExpired());
        // With a 3600-second lifetime the window flips between 3599 and 3601 seconds.
        assertFalse(result.isExpiringAfter(3599));
        assertTrue(result.isExpiringAfter(3601));
    }

    @Test(expected = AuthenticationException.class)
    public void authenticate_tokenFetcherThrowsException_throwsAuthenticationException() throws AuthenticationException {
        // Arrange
        TokenCache tokenCache = new TokenCache();
        Function<OAuth2TokenFetchParameters, AccessToken> failureFetcher = parameters -> {
            // Status 500 with no cause; the authenticator is expected to wrap this into the
            // AuthenticationException that the annotation requires.
            throw new TokenFetchException("Failed to fetch token", 500, null);
        };

        OAuth2ClientCredentialsAuthenticator authenticator = new OAuth2ClientCredentialsAuthenticator(credentials, failureFetcher, tokenCache);
        ClientCredentialsRequest request = new ClientCredentialsRequest("scope", false);

        // Act & Assert
        authenticator.authenticate(request);
    }

    @Test
    public void authenticate_skipCache_fetchesNewToken() throws AuthenticationException {
        // Arrange
        TokenCache tokenCache = new TokenCache();
        OAuth2ClientCredentialsAuthenticator authenticator = new OAuth2ClientCredentialsAuthenticator(credentials, tokenFetcher, tokenCache);
        AccessToken cachedToken = new AccessToken("cached_token", "Bearer", 1800L);
        tokenCache.getAccessToken("clientId#scope", () -> cachedToken); // Cache the token

        // The second argument is true here, the only difference from the cached-token test, so the
        // seeded cached_token must be bypassed.
        ClientCredentialsRequest request = new ClientCredentialsRequest("scope", true);

        // Act
        ClientCredentialsResult result = authenticator.authenticate(request);

        // Assert
        assertEquals("scope", result.getScope());
        assertEquals("new_token", result.getAccessToken());
        assertEquals("Bearer", result.getTokenType());
        assertFalse(result.isExpired());
        assertFalse(result.isExpiringAfter(3599));
        assertTrue(result.isExpiringAfter(3601));
    }

}
