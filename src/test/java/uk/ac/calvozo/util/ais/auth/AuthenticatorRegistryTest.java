/*
 * Checks that AuthenticatorRegistry maps service ids to authenticators. A registered instance
 * comes back from getAuthenticator under the same id, and an unknown id gives null. Distinct ids
 * keep separate entries, and a second register under one id replaces the first. Each test builds
 * its own registry, so no state passes between tests.
 */
package uk.ac.calvozo.util.ais.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import uk.ac.calvozo.util.ais.auth.model.AuthenticationResult;

public class AuthenticatorRegistryTest {

    @Test
    public void register_validServiceId_storesAuthenticator() {
        // Arrange
        AuthenticatorRegistry registry = new AuthenticatorRegistry();
        // A lambda returning null is enough, since only the stored reference is compared and it is
        // never asked to authenticate anything.
        Authenticator<?, ? extends AuthenticationResult> authenticator = request -> null;

        // Act
        registry.register("service1", authenticator);

        // Assert
        assertEquals(authenticator, registry.getAuthenticator("service1"));
    }

    @Test
    public void getAuthenticator_nonExistentServiceId_returnsNull() {
        // Arrange
        AuthenticatorRegistry registry = new AuthenticatorRegistry();

        // Act & Assert
        assertNull(registry.getAuthenticator("nonExistentService"));
    }

    @Test
    public void register_multipleServiceIds_storesAuthenticators() {
        // Arrange
        AuthenticatorRegistry registry = new AuthenticatorRegistry();
        Authenticator<?, ? extends AuthenticationResult> authenticator1 = request -> null;
        Authenticator<?, ? extends AuthenticationResult> authenticator2 = request -> null;

        // Act
        registry.register("service1", authenticator1);
        // Registering a second id must leave the first entry untouched, which the next two asserts
        // check.
        registry.register("service2", authenticator2);

        // Assert
        assertEquals(authenticator1, registry.getAuthenticator("service1"));
        assertEquals(authenticator2, registry.getAuthenticator("service2"));
    }

    @Test
    public void register_sameServiceId_overwritesAuthenticator() {
        // Arrange
        AuthenticatorRegistry registry = new AuthenticatorRegistry();
        Authenticator<?, ? extends AuthenticationResult> authenticator1 = request -> null;
        Authenticator<?, ? extends AuthenticationResult> authenticator2 = request -> null;

        // Act
        registry.register("service1", authenticator1);
        // Same id again: the later authenticator wins, so the lookup below must return
        // authenticator2, not authenticator1.
        registry.register("service1", authenticator2);

        // Assert
        assertEquals(authenticator2, registry.getAuthenticator("service1"));
    }
}
