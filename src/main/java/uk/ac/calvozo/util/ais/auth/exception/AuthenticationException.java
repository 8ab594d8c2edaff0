/*
 * Checked exception for authenticators to throw, built from a message and the failure that caused
 * it.
 */
package uk.ac.calvozo.util.ais.auth.exception;

/**
 * Checked failure to authenticate.
 */
public class AuthenticationException extends Exception {

    private static final long serialVersionUID = -4213781693716484211L;

    public AuthenticationException(final String message, final Throwable cause) {
        super(message, cause);
    }

}
