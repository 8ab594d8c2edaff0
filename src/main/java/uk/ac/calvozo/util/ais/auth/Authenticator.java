package uk.ac.calvozo.util.ais.auth;

import uk.ac.calvozo.util.ais.auth.exception.AuthenticationException;
import uk.ac.calvozo.util.ais.auth.model.AuthenticationResult;

/**
 * Authenticates a request of type Q.
 *
 * @param <Q> the authentication request type
 * @param <R> the authentication result type
 */
@FunctionalInterface
public interface Authenticator<Q, R extends AuthenticationResult> {

    R authenticate(Q request) throws AuthenticationException;

}
