package uk.ac.calvozo.util.ais.auth;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import uk.ac.calvozo.util.ais.auth.model.AuthenticationResult;

/**
 * Holds one {@link Authenticator} per service id; a second registration replaces the first.
 */
public class AuthenticatorRegistry {

    private final Map<String, Authenticator<?, ? extends AuthenticationResult>> authenticators = new ConcurrentHashMap<>();

    public void register(final String serviceId, final Authenticator<?, ? extends AuthenticationResult> authenticator) {
        authenticators.put(serviceId, authenticator);
    }

    /**
     * @return the authenticator registered for the service id, or null when there is none.
     */
    public Authenticator<?, ? extends AuthenticationResult> getAuthenticator(final String serviceId) {
        return authenticators.get(serviceId);
    }

}
