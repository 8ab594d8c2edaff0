package uk.ac.calvozo.util.ais.auth.model;

import java.time.Instant;

import uk.ac.calvozo.util.ais.auth.token.AccessToken;

/**
 * The token that a client credentials authentication gave for a scope.
 */
public class ClientCredentialsResult implements AuthenticationResult {

    private final String scope;
    private final AccessToken token;

    public ClientCredentialsResult(final String scope, final AccessToken token) {
        this.scope = scope;
        this.token = token;
    }

    public String getScope() {
        return scope;
    }

    @Override
    public String getAccessToken() {
        return token.getTokenValue();
    }

    @Override
    public String getTokenType() {
        return token.getTokenType();
    }

    @Override
    public boolean isExpired() {
        return !token.getExpiryTime().isAfter(Instant.now());
    }

    /**
     * @return true when the token expires within the next padding seconds.
     */
    @Override
    public boolean isExpiringAfter(final int padding) {
        return token.getExpiryTime().isBefore(Instant.now().plusSeconds(padding));
    }

}
