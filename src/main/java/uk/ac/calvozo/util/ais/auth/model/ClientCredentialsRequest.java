package uk.ac.calvozo.util.ais.auth.model;

/**
 * A client credentials authentication for a scope; skipCache asks for a freshly fetched token.
 */
public class ClientCredentialsRequest {

    private final String scope;
    private final boolean skipCache;

    public ClientCredentialsRequest(final String scope, final boolean skipCache) {
        this.scope = scope;
        this.skipCache = skipCache;
    }

    public String getScope() {
        return scope;
    }

    public boolean isSkipCache() {
        return skipCache;
    }

}
