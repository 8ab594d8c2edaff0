/*
 * Turns a scope request into a ClientCredentialsResult. It first builds fetch parameters from the
 * fixed credentials and the requested scope. It then either calls the token fetcher at once or
 * asks the token cache, passing the same fetch as the supplier the cache may run. One instance
 * shares its credentials, fetcher and cache across every call, so all scopes it serves are fetched
 * with the same client id.
 */
package uk.ac.calvozo.util.ais.auth;

import java.util.function.Function;

import uk.ac.calvozo.util.ais.auth.credentials.OAuth2ClientCredentials;
import uk.ac.calvozo.util.ais.auth.exception.AuthenticationException;
import uk.ac.calvozo.util.ais.auth.model.ClientCredentialsRequest;
import uk.ac.calvozo.util.ais.auth.model.ClientCredentialsResult;
import uk.ac.calvozo.util.ais.auth.model.OAuth2TokenFetchParameters;
import uk.ac.calvozo.util.ais.auth.token.AccessToken;
import uk.ac.calvozo.util.ais.auth.token.TokenCache;

/**
 * OAuth 2.0 client credentials flow. Tokens are cached under "clientId#scope" and fetched on a miss;
 * a request that skips the cache always fetches. Any failure to fetch becomes an
 * {@link AuthenticationException}.
 */
public class OAuth2ClientCredentialsAuthenticator implements Authenticator<ClientCredentialsRequest, ClientCredentialsResult> {

    private final OAuth2ClientCredentials credentials;
    private final Function<OAuth2TokenFetchParameters, AccessToken> tokenFetcher;
    private final TokenCache tokenCache;

    public OAuth2ClientCredentialsAuthenticator(final OAuth2ClientCredentials credentials,
                                                final Function<OAuth2TokenFetchParameters, AccessToken> tokenFetcher,
                                                final TokenCache tokenCache) {
        this.credentials = credentials;
        this.tokenFetcher = tokenFetcher;
        this.tokenCache = tokenCache;
    }

    @Override
    public ClientCredentialsResult authenticate(final ClientCredentialsRequest request) throws AuthenticationException {
        final OAuth2TokenFetchParameters parameters = new OAuth2TokenFetchParameters(credentials, request.getScope());
        try {
            // When the cache is skipped, this path neither reads from nor writes to the cache.
            // Otherwise the key joins the client id and scope with '#', so client "id" with scope
            // "scope" gives the key "id#scope".
            final AccessToken token = request.isSkipCache()
                    ? tokenFetcher.apply(parameters)
                    : tokenCache.getAccessToken(credentials.getClientId() + "#" + request.getScope(), () -> tokenFetcher.apply(parameters));
            return new ClientCredentialsResult(request.getScope(), token);
        } catch (RuntimeException e) {
            // Only RuntimeException is caught, which includes the unchecked TokenFetchException.
            // The new message puts the client id before the cause's message, and the cause is kept
            // so its status code and body can still be read.
            throw new AuthenticationException(String.format("Authentication failed for client %s: %s", credentials.getClientId(),
                    e.getMessage()), e);
        }
    }

}
