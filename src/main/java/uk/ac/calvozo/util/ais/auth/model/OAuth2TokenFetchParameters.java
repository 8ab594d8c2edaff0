/*
 * Bundles client credentials with a scope as the inputs for a client-credentials token request;
 * the authority, client id and secret are read from the credentials on each call, and the grant
 * type is fixed.
 */
package uk.ac.calvozo.util.ais.auth.model;

import uk.ac.calvozo.util.ais.auth.credentials.OAuth2ClientCredentials;

public class OAuth2TokenFetchParameters {

    private final OAuth2ClientCredentials credentials;
    private final String scope;

    public OAuth2TokenFetchParameters(final OAuth2ClientCredentials credentials, final String scope) {
        this.credentials = credentials;
        this.scope = scope;
    }

    public String getAuthority() {
        return credentials.getAuthority();
    }

    public String getClientId() {
        return credentials.getClientId();
    }

    public String getClientSecret() {
        return credentials.getClientSecret();
    }

    public String getScope() {
        return scope;
    }

    public String getGrantType() {
        return "client_credentials";
    }

}
