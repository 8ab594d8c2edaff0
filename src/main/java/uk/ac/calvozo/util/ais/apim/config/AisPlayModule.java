/*
 * Guice module that exposes the AIS client stack to Play as named singletons. Each provider reads
 * its settings from the Play Configuration and hands the building to one shared
 * AisSpringConfiguration instance. Two chains meet in the final clients. The Apache async client
 * feeds the request executor, which the token fetcher and the AIS async client both use. The
 * object mapper feeds the JSON converter, which the response handler and the request builder both
 * use. Injection points are matched by @Named strings, so renaming a name here means renaming
 * every parameter that refers to it.
 */
package uk.ac.calvozo.util.ais.apim.config;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.typesafe.config.ConfigException;

import java.util.function.Function;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;

import play.api.Configuration;

import uk.ac.calvozo.util.ais.apim.rodb.RodbHttpClient;
import uk.ac.calvozo.util.ais.apim.stutalk.StuTalkHttpClient;
import uk.ac.calvozo.util.ais.auth.Authenticator;
import uk.ac.calvozo.util.ais.auth.credentials.OAuth2ClientCredentials;
import uk.ac.calvozo.util.ais.auth.model.ClientCredentialsRequest;
import uk.ac.calvozo.util.ais.auth.model.ClientCredentialsResult;
import uk.ac.calvozo.util.ais.auth.model.OAuth2TokenFetchParameters;
import uk.ac.calvozo.util.ais.auth.token.AccessToken;
import uk.ac.calvozo.util.ais.auth.token.TokenCache;
import uk.ac.calvozo.util.ais.core.httpclient.AisHttpAsyncClient;
import uk.ac.calvozo.util.ais.core.httpclient.AisHttpResponseHandler;
import uk.ac.calvozo.util.ais.core.httpclient.HttpRequestBuilder;
import uk.ac.calvozo.util.ais.core.httpclient.HttpRequestExecutor;
import uk.ac.calvozo.util.ais.core.json.AisJsonConverter;
import uk.ac.calvozo.util.ais.core.properties.AisApimProperties;

/**
 * AIS Play app library required bindings.
 * <p>
 * Settings are read from the Play {@link Configuration} and bean creation is delegated to {@link AisSpringConfiguration}.
 * Beans will be injectable by Play.
 */
public class AisPlayModule extends AbstractModule {

    /**
     * Built once in the constructor and used as a plain factory by every provider, so all beans
     * come from the same construction code.
     */
    private final AisSpringConfiguration configTemplate;

    public AisPlayModule() {
        super();
        configTemplate = new AisSpringConfiguration();
    }

    @Override
    protected void configure() {
    }

    /**
     * {@link CloseableHttpAsyncClient} HTTP Apache client.
     */
    @Named("aisApacheHttpAsyncClient")
    @Provides
    @Singleton
    public CloseableHttpAsyncClient provideHttpAsyncClient(Configuration configuration) {
        // Each setting falls back to its default only when the key is absent. For example, with no
        // connect-timeout key the client gets 5000 ms, and with no maxConnections key it gets 10.
        // The three timeouts are passed in milliseconds.
        Integer maxConnections = getConfigIntOrDefault(configuration, "ais.apim.http.maxConnections", 10);
        Integer connectTimeoutMs = getConfigIntOrDefault(configuration, "ais.apim.http.connect-timeout", 5000);// def 5s
        Integer socketTimeoutMs = getConfigIntOrDefault(configuration, "ais.apim.http.socket-timeout", 60000);// def 60s
        Integer connectionRequestTimeoutMs = getConfigIntOrDefault(configuration, "ais.apim.http.connection-request-timeout", 5000);

        return configTemplate.httpAsyncClient(maxConnections, connectTimeoutMs, socketTimeoutMs, connectionRequestTimeoutMs);
    }

    /**
     * {@link ObjectMapper} JSON mapping.
     */
    @Named("stuTalkObjectMapper")
    @Provides
    @Singleton
    public ObjectMapper provideStuTalkObjectMapper(Configuration configuration) {
        // When these keys are missing, empty-string-to-null conversion is on and newline
        // normalisation is off.
        boolean emptyStringToNull = getConfigBooleanOrDefault(configuration, "ais.apim.objectMapper.emptyStringToNull", true);
        boolean normaliseNewline = getConfigBooleanOrDefault(configuration, "ais.apim.objectMapper.normaliseNewline", false);

        return configTemplate.stuTalkObjectMapper(emptyStringToNull, normaliseNewline);
    }

    /**
     * {@link AisJsonConverter} JSON converter.
     */
    @Named("stuTalkJsonConverter")
    @Provides
    @Singleton
    public AisJsonConverter provideStuTalkJsonConverter(@Named("stuTalkObjectMapper") ObjectMapper objectMapper) {
        return configTemplate.stuTalkJsonConverter(objectMapper);
    }

    /**
     * {@link AisHttpResponseHandler} HTTP Response handler.
     */
    @Named("aisHttpResponseHandler")
    @Provides
    @Singleton
    public AisHttpResponseHandler<HttpResponse> provideAisHttpResponseHandler(@Named("stuTalkJsonConverter") AisJsonConverter stuTalkJsonConverter) {
        return configTemplate.aisHttpResponseHandler(stuTalkJsonConverter);
    }

    /**
     * {@link HttpRequestExecutor} HTTP request executor to submit HTTP requests.
     */
    @Named("aisHttpRequestExecutor")
    @Provides
    @Singleton
    public HttpRequestExecutor<HttpUriRequest, HttpResponse> provideAisHttpRequestExecutor(@Named("aisApacheHttpAsyncClient") CloseableHttpAsyncClient httpAsyncClient) {
        return configTemplate.aisHttpRequestExecutor(httpAsyncClient);
    }

    /**
     * {@link OAuth2ClientCredentials} client credentials for OAuth 2.0 tokens.
     */
    @Named("aisOAuth2ClientCredentials")
    @Provides
    @Singleton
    public OAuth2ClientCredentials provideOAuth2ClientCredentials(Configuration configuration) {
        // These three keys have no default. If any is missing, getString throws
        // ConfigException.Missing and creating this provider, and everything that depends on it,
        // fails.
        String authority = getConfigString(configuration, "ais.apim.auth.oauth2.auth_url");
        String clientId = getConfigString(configuration, "ais.apim.auth.oauth2.client_id");
        String clientSecret = getConfigString(configuration, "ais.apim.auth.oauth2.client_secret");

        return configTemplate.aisOAuth2ClientCredentials(authority, clientId, clientSecret);
    }

    /**
     * {@link TokenCache} internal token cache.
     */
    @Named("aisAuthTokenCache")
    @Provides
    @Singleton
    public TokenCache provideAisAuthTokenCache() {
        // Takes no settings. As a singleton, the authenticator gets the one cache instance for the
        // life of the injector.
        return configTemplate.aisAuthTokenCache();
    }

    /**
     * A {@link java.util.function.Function} OAuth2 AccessToken fetcher.
     */
    @Named("aisAuthTokenFetcher")
    @Provides
    @Singleton
    public Function<OAuth2TokenFetchParameters, AccessToken> provideAisAuthTokenFetcher(@Named("stuTalkObjectMapper") ObjectMapper objectMapper,
            @Named("aisHttpRequestExecutor") HttpRequestExecutor<HttpUriRequest, HttpResponse> httpRequestExecutor) {
        // The fetcher uses the same mapper and request executor as ordinary API calls, so token
        // requests go through the same Apache client and its connection limit.
        return configTemplate.aisAuthTokenFetcher(objectMapper, httpRequestExecutor);
    }

    /**
     * {@link Authenticator} AIS implemented on client credentials flow.
     */
    @Named("aisAuthenticator")
    @Provides
    @Singleton
    public Authenticator<ClientCredentialsRequest, ClientCredentialsResult> provideAisAuthenticator(@Named("aisOAuth2ClientCredentials") OAuth2ClientCredentials credentials,
            @Named("aisAuthTokenFetcher") Function<OAuth2TokenFetchParameters, AccessToken> tokenFetcher,
            @Named("aisAuthTokenCache") TokenCache tokenCache) {
        // Ties together the configured credentials, the fetcher and the cache. Each of these is
        // injected by name, so all three must be resolvable before this provider can run.
        return configTemplate.aisAuthenticator(credentials, tokenFetcher, tokenCache);
    }

    /**
     * {@link AisApimProperties} APIM configuration properties.
     */
    @Named("aisApimProperties")
    @Provides
    @Singleton
    public AisApimProperties provideAisApimProperties(Configuration configuration) {
        // All three APIM keys are required; a missing one throws ConfigException.Missing, as with
        // the OAuth2 keys.
        String bapiChannelId = getConfigString(configuration, "ais.apim.headers.bapi-channel-id");
        String bapiAppId = getConfigString(configuration, "ais.apim.headers.bapi-app-id");
        String baseUrl = getConfigString(configuration, "ais.apim.base-url");
        return configTemplate.aisApimProperties(bapiChannelId, bapiAppId, baseUrl);
    }

    /**
     * {@link HttpRequestBuilder} builds HTTP requests.
     */
    @Named("aisHttpRequestBuilder")
    @Provides
    @Singleton
    public HttpRequestBuilder<HttpUriRequest> provideAisHttpRequestBuilder(@Named("stuTalkJsonConverter") AisJsonConverter jsonConverter,
            @Named("aisApimProperties") AisApimProperties aisApimProperties) {
        // This plain builder is not given to the async client directly. The auth builder below
        // receives it as its requestBuilder argument.
        return configTemplate.aisHttpRequestBuilder(jsonConverter, aisApimProperties);
    }

    /**
     * A concrete {@link HttpRequestBuilder} for Auth requests.
     */
    @Named("aisAuthHttpRequestBuilder")
    @Provides
    @Singleton
    public HttpRequestBuilder<HttpUriRequest> provideAisAuthHttpRequestBuilder(Configuration configuration,
            @Named("aisAuthenticator") Authenticator<ClientCredentialsRequest, ClientCredentialsResult> authenticator,
            @Named("aisHttpRequestBuilder") HttpRequestBuilder<HttpUriRequest> requestBuilder) {
        // Scope is required, with no default. It is passed as the default scope along with the
        // authenticator and the plain builder.
        String defaultScope = getConfigString(configuration, "ais.apim.auth.oauth2.scope");
        return configTemplate.aisAuthHttpRequestBuilder(defaultScope, authenticator, requestBuilder);
    }

    /**
     * {@link AisHttpAsyncClient} an abstraction of APIM client.
     */
    @Named("aisHttpAsyncClient")
    @Provides
    @Singleton
    public AisHttpAsyncClient provideAisHttpAsyncClient(@Named("aisAuthHttpRequestBuilder") HttpRequestBuilder<HttpUriRequest> aisAuthHttpRequestBuilder,
            @Named("aisHttpResponseHandler") AisHttpResponseHandler<HttpResponse> responseHandler,
            @Named("aisHttpRequestExecutor") HttpRequestExecutor<HttpUriRequest, HttpResponse> httpRequestExecutor,
            @Named("stuTalkObjectMapper") ObjectMapper objectMapper) {
        // Gets the builder named aisAuthHttpRequestBuilder, not the plain aisHttpRequestBuilder,
        // and the same executor and mapper used for token fetching.
        return configTemplate.aisHttpAsyncClient(aisAuthHttpRequestBuilder, responseHandler, httpRequestExecutor, objectMapper);
    }

    /**
     * A precreated StuTalkHttpClient.
     */
    @Named("stuTalkHttpClient")
    @Provides
    @Singleton
    public StuTalkHttpClient provideStuTalkHttpClient(Configuration configuration,
            @Named("aisHttpAsyncClient") AisHttpAsyncClient aisHttpAsyncClient) {

        // Uses the same key and the same 60 default as the Rodb client, so both clients always get
        // one shared timeout value.
        Long timeout = getConfigLongOrDefault(configuration, "ais.apim.http.timeout", 60L);
        return configTemplate.stuTalkHttpClient(aisHttpAsyncClient, timeout);
    }

    /**
     * A precreated RodbHttpClient.
     */
    @Named("rodbHttpClient")
    @Provides
    @Singleton
    public RodbHttpClient provideRodbHttpClient(Configuration configuration,
            @Named("aisHttpAsyncClient") AisHttpAsyncClient aisHttpAsyncClient) {

        Long timeout = getConfigLongOrDefault(configuration, "ais.apim.http.timeout", 60L);
        return configTemplate.rodbHttpClient(aisHttpAsyncClient, timeout);
    }

    /**
     * Has no fallback: a missing key throws ConfigException.Missing to the calling provider.
     */
    private String getConfigString(Configuration configuration, String key) {
        return configuration.underlying().getString(key);
    }

    /**
     * Only a missing key is caught. A key that is present but cannot be read as an int still
     * throws, so a bad value fails injection instead of falling back to the default.
     */
    private Integer getConfigIntOrDefault(Configuration configuration, String key, Integer defaultValue) {
        try {
            return configuration.underlying().getInt(key);
        } catch (ConfigException.Missing e) {
            return defaultValue;
        }
    }

    /**
     * Same pattern as the int reader. An absent key returns the default, as with the 60L timeout,
     * and a value that is present but badly typed still throws.
     */
    private Long getConfigLongOrDefault(Configuration configuration, String key, Long defaultValue) {
        try {
            return configuration.underlying().getLong(key);
        } catch (ConfigException.Missing e) {
            return defaultValue;
        }
    }

    /**
     * Returns a primitive boolean, so a default of true or false always produces a value and never
     * null. Only ConfigException.Missing is handled.
     */
    private boolean getConfigBooleanOrDefault(Configuration configuration, String key, boolean defaultValue) {
        try {
            return configuration.underlying().getBoolean(key);
        } catch (ConfigException.Missing e) {
            return defaultValue;
        }
    }
}
