/*
 * Holds the three values the client credentials flow needs. The fields are final and set once in
 * the constructor, so one instance can be shared by an authenticator and the fetch parameters it
 * builds.
 */
package uk.ac.calvozo.util.ais.auth.credentials;

/**
 * OAuth 2.0 client credentials; the authority is the token endpoint URL.
 */
public class OAuth2ClientCredentials {

    private final String authority;
    private final String clientId;
    private final String clientSecret;

    public OAuth2ClientCredentials(final String authority, final String clientId, final String clientSecret) {
        this.authority = authority;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
    }

    public String getAuthority() {
        return authority;
    }

    public String getClientId() {
        return clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

}
