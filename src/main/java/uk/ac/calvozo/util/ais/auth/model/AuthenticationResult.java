/*
 * Contract exposing an access token, its type and expiry checks.
 */
package uk.ac.calvozo.util.ais.auth.model;

public interface AuthenticationResult {

    String getAccessToken();

    String getTokenType();

    boolean isExpired();

    boolean isExpiringAfter(int padding);
}
