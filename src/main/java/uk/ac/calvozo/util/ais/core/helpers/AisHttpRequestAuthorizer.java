/*
 * Wraps another request builder so that every request it builds is authorised. Each call first
 * gets a client credentials result for the fixed default scope. It then adds the header to a copy
 * of the request and lets the delegate build the client-specific request.
 */
package uk.ac.calvozo.util.ais.core.helpers;

import uk.ac.calvozo.util.ais.auth.Authenticator;
import uk.ac.calvozo.util.ais.auth.exception.AuthenticationException;
import uk.ac.calvozo.util.ais.auth.model.ClientCredentialsRequest;
import uk.ac.calvozo.util.ais.auth.model.ClientCredentialsResult;
import uk.ac.calvozo.util.ais.core.exception.AisHttpException;
import uk.ac.calvozo.util.ais.core.exception.AisHttpException.ErrorType;
import uk.ac.calvozo.util.ais.core.httpclient.AisHttpRequest;
import uk.ac.calvozo.util.ais.core.httpclient.HttpRequestBuilder;

/**
 * Authenticates for the default scope and hands the delegate builder the request with an
 * 'Authorization: &lt;tokenType&gt; &lt;accessToken&gt;' header.
 *
 * @param <Q> the HTTP client's request type
 */
public class AisHttpRequestAuthorizer<Q> implements HttpRequestBuilder<Q> {

    private final String defaultScope;
    private final Authenticator<ClientCredentialsRequest, ClientCredentialsResult> authenticator;
    private final HttpRequestBuilder<Q> delegate;

    public AisHttpRequestAuthorizer(final String defaultScope,
                                    final Authenticator<ClientCredentialsRequest, ClientCredentialsResult> authenticator,
                                    final HttpRequestBuilder<Q> delegate) {
        this.defaultScope = defaultScope;
        this.authenticator = authenticator;
        this.delegate = delegate;
    }

    @Override
    public Q buildHttpRequest(final String method, final AisHttpRequest request) {
        final ClientCredentialsResult result;
        try {
            // skipCache is false, so every request goes through the authenticator's token cache
            // instead of forcing a new fetch.
            result = authenticator.authenticate(new ClientCredentialsRequest(defaultScope, false));
        } catch (AuthenticationException e) {
            // buildHttpRequest cannot throw checked exceptions, so the failure becomes an
            // unchecked AisHttpException of type OTHERS. In AisHttpAsyncClientBase this ends up
            // failing the returned future.
            throw new AisHttpException(ErrorType.OTHERS, e.getMessage(), e);
        }
        // withHeader returns a copy with the same correlation and request ids, leaving the
        // caller's request unchanged. A token type "Bearer" with token "abc" gives the header
        // value "Bearer abc".
        return delegate.buildHttpRequest(method,
                request.withHeader("Authorization", result.getTokenType() + " " + result.getAccessToken()));
    }

}
