/*
 * Wires the Spring beans for an asynchronous HTTP stack that calls the AIS APIM services with
 * OAuth2 client-credentials tokens. One started Apache async client backs a request executor. That
 * executor serves both API calls and token fetches. One object mapper feeds the JSON converter,
 * the token fetcher and the request logger. The authenticator combines credentials, a token cache
 * and a token fetcher with circuit breaker and retry. The StuTalk and RODB clients go through a
 * logger wrapping a base client, which builds requests with the authorizing builder. Beans are
 * linked by qualifier names, so renaming a bean means updating every matching @Qualifier.
 */
package uk.ac.calvozo.util.ais.apim.config;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.Module;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.datatype.joda.JodaModule;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.fasterxml.jackson.module.scala.DefaultScalaModule;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeoutException;
import java.util.function.Function;

import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.apache.http.impl.nio.client.HttpAsyncClients;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import uk.ac.calvozo.util.ais.apim.rodb.RodbHttpClient;
import uk.ac.calvozo.util.ais.apim.rodb.RodbHttpClientImpl;
import uk.ac.calvozo.util.ais.apim.stutalk.StuTalkHttpClient;
import uk.ac.calvozo.util.ais.apim.stutalk.StuTalkHttpClientImpl;
import uk.ac.calvozo.util.ais.apim.stutalk.json.StuTalkJsonConverterImpl;
import uk.ac.calvozo.util.ais.auth.Authenticator;
import uk.ac.calvozo.util.ais.auth.OAuth2ClientCredentialsAuthenticator;
import uk.ac.calvozo.util.ais.auth.credentials.OAuth2ClientCredentials;
import uk.ac.calvozo.util.ais.auth.exception.TokenFetchException;
import uk.ac.calvozo.util.ais.auth.model.ClientCredentialsRequest;
import uk.ac.calvozo.util.ais.auth.model.ClientCredentialsResult;
import uk.ac.calvozo.util.ais.auth.model.OAuth2TokenFetchParameters;
import uk.ac.calvozo.util.ais.auth.token.AccessToken;
import uk.ac.calvozo.util.ais.auth.token.DefaultOAuth2TokenFetcher;
import uk.ac.calvozo.util.ais.auth.token.TokenCache;
import uk.ac.calvozo.util.ais.core.apache.DefaultAisHttpResponseHandler;
import uk.ac.calvozo.util.ais.core.apache.DefaultHttpRequestBuilder;
import uk.ac.calvozo.util.ais.core.apache.DefaultHttpRequestExecutor;
import uk.ac.calvozo.util.ais.core.helpers.AisHttpRequestAuthorizer;
import uk.ac.calvozo.util.ais.core.helpers.AisHttpRequestLogger;
import uk.ac.calvozo.util.ais.core.httpclient.AisHttpAsyncClient;
import uk.ac.calvozo.util.ais.core.httpclient.AisHttpAsyncClientBase;
import uk.ac.calvozo.util.ais.core.httpclient.AisHttpResponseHandler;
import uk.ac.calvozo.util.ais.core.httpclient.HttpRequestBuilder;
import uk.ac.calvozo.util.ais.core.httpclient.HttpRequestExecutor;
import uk.ac.calvozo.util.ais.core.json.AisJsonConverter;
import uk.ac.calvozo.util.ais.core.json.PipelineStringDeserializer;
import uk.ac.calvozo.util.ais.core.json.PipelineStringSerializer;
import uk.ac.calvozo.util.ais.core.json.TransformerPipelineFactory;
import uk.ac.calvozo.util.ais.core.properties.AisApimProperties;
import uk.ac.calvozo.util.ais.core.resilience.ResilienceConfig;
import uk.ac.calvozo.util.ais.core.resilience.ResilienceDecorators;

@Configuration
public class AisSpringConfiguration {

    private static final String YYYY_MM_DD_DATE_PATTERN = "yyyy-MM-dd";

    /**
     * Server errors 500, 502, 503 and 504, for which isRetriable retries a failed token fetch. Any
     * other status, such as 400 or 401, is retried only when the cause is a network or timeout
     * exception. The set is unmodifiable, so this shared constant cannot change at runtime.
     */
    private static final Set<Integer> RETRIABLE_STATUS_CODE = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            500,
            502,
            503,
            504)));

    /**
     * All three timeouts are in milliseconds. The defaults are 10 connections, 5000 for connect,
     * 60000 for socket and 5000 for waiting on a pooled connection.
     */
    @Bean(name = "aisApacheHttpAsyncClient")
    public CloseableHttpAsyncClient httpAsyncClient(@Value("${ais.apim.http.maxConnections:10}") Integer maxConnections,
            @Value("${ais.apim.http.connect-timeout:5000}") Integer connectTimeoutMs,
            @Value("${ais.apim.http.socket-timeout:60000}") Integer socketTimeoutMs,
            @Value("${ais.apim.http.connection-request-timeout:5000}") Integer connectionRequestTimeoutMs) {

        // The per-route cap equals maxConnections and the overall cap is twice that. With the
        // default of 10, each route gets at most 10 connections and the pool at most 20.
        CloseableHttpAsyncClient httpAsyncClient = HttpAsyncClients.custom()
                .setDefaultRequestConfig(RequestConfig.custom()
                        .setConnectTimeout(connectTimeoutMs)
                        .setSocketTimeout(socketTimeoutMs)
                        .setConnectionRequestTimeout(connectionRequestTimeoutMs)
                        .build())
                .setMaxConnPerRoute(maxConnections)
                .setMaxConnTotal(2 * maxConnections).build();

        // The async client is started here, before it is returned, so every bean that receives it
        // can execute requests at once.
        httpAsyncClient.start();
        return httpAsyncClient;
    }

    /**
     * Shared by the JSON converter, the token fetcher and the request logger. Empty strings become
     * null by default, while newline normalisation is off by default.
     */
    @Bean(name = "stuTalkObjectMapper")
    public ObjectMapper stuTalkObjectMapper(
            @Value("${ais.apim.objectMapper.emptyStringToNull:true}") boolean emptyStringToNull,
            @Value("${ais.apim.objectMapper.normaliseNewline:false}") boolean normaliseNewline
    ) {
        // Unknown JSON properties are ignored rather than failing. An empty array read into an
        // object-typed property becomes null. Dates are written as text in the yyyy-MM-dd pattern
        // rather than as numeric timestamps.
        return new ObjectMapper()
                .registerModule(new JavaTimeModule())           // Java LocalDate and LocalTime serializer/deserializer
                .registerModule(new DefaultScalaModule())       // Scala type serializer/deserializer
                .registerModule(new JodaModule())               // Joda DateTime serializer/deserializer
                .registerModule(buildCustomStutalkModule(emptyStringToNull, normaliseNewline))
                .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
                .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
                .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
                .enable(DeserializationFeature.ACCEPT_EMPTY_ARRAY_AS_NULL_OBJECT)
                .setDateFormat(new SimpleDateFormat(YYYY_MM_DD_DATE_PATTERN));
    }

    /*
    * String serializer and deserializer backed by transformer pipelines:
    * serializer => (optional)normalise newline
    * deserializer => (optional)emptyStringToNull, (optional)normalise newline
    * */
    private Module buildCustomStutalkModule(boolean shouldConvertEmptyStringsToNull, boolean shouldNormalizeNewlines){
        SimpleModule stutalkModule = new SimpleModule();
        stutalkModule.addSerializer(String.class, new PipelineStringSerializer(TransformerPipelineFactory.createSerializer(shouldNormalizeNewlines)));

        // The deserializer pipeline receives both flags and the serializer only the newline flag.
        // Empty strings are therefore turned into null only when reading JSON, never when writing
        // it.
        stutalkModule.addDeserializer(String.class, new PipelineStringDeserializer(
                TransformerPipelineFactory.createDeserializer(shouldConvertEmptyStringsToNull, shouldNormalizeNewlines)));

        return stutalkModule;
    }

    @Bean(name = "stuTalkJsonConverter")
    public AisJsonConverter stuTalkJsonConverter(@Qualifier("stuTalkObjectMapper") ObjectMapper objectMapper) {
        // Wraps the StuTalk mapper. The response handler and the plain request builder both use
        // this converter, so requests and responses are read and written with the same settings.
        return new StuTalkJsonConverterImpl(objectMapper);
    }

    @Bean(name = "aisHttpResponseHandler")
    public AisHttpResponseHandler<HttpResponse> aisHttpResponseHandler(@Qualifier("stuTalkJsonConverter") AisJsonConverter stuTalkJsonConverter) {
        return new DefaultAisHttpResponseHandler(stuTalkJsonConverter);
    }

    @Bean(name = "aisHttpRequestExecutor")
    public HttpRequestExecutor<HttpUriRequest, HttpResponse> aisHttpRequestExecutor(@Qualifier("aisApacheHttpAsyncClient")CloseableHttpAsyncClient httpAsyncClient) {
        // This executor goes to the token fetcher as well as the base client. Token requests and
        // API calls therefore share one connection pool and its limits.
        return new DefaultHttpRequestExecutor(httpAsyncClient);
    }

    /**
     * Each property falls back to an empty string when unset, so the context starts even without
     * OAuth2 settings.
     */
    @Bean(name = "aisOAuth2ClientCredentials")
    public OAuth2ClientCredentials aisOAuth2ClientCredentials(
            @Value("${ais.apim.auth.oauth2.auth_url:}") String authority,
            @Value("${ais.apim.auth.oauth2.client_id:}") String clientId,
            @Value("${ais.apim.auth.oauth2.client_secret:}") String clientSecret) {
        return new OAuth2ClientCredentials(authority, clientId, clientSecret);
    }

    @Bean(name = "aisAuthTokenCache")
    public TokenCache aisAuthTokenCache() {
        // A single cache instance, reached only through the authenticator bean.
        return new TokenCache();
    }

    @Bean(name = "aisAuthTokenFetcher")
    public Function<OAuth2TokenFetchParameters, AccessToken> aisAuthTokenFetcher(@Qualifier("stuTalkObjectMapper") ObjectMapper objectMapper,
                                                                                 @Qualifier("aisHttpRequestExecutor") HttpRequestExecutor<HttpUriRequest, HttpResponse> httpRequestExecutor) {

        // The fetcher sends its HTTP requests through the executor's execute method. The retry
        // consults isRetriable to decide whether a failed fetch is tried again.
        return ResilienceDecorators.ofFunction(
                new DefaultOAuth2TokenFetcher(objectMapper, httpRequestExecutor::execute))
                .withCircuitBreaker(ResilienceConfig.createCircuitBreaker("aisAuthCircuitBreaker"))
                .withRetry(ResilienceConfig.createRetry("aisAuthRetry", this::isRetriable))
                .decorate();
    }

    @Bean(name = "aisAuthenticator")
    public Authenticator<ClientCredentialsRequest, ClientCredentialsResult> aisAuthenticator(
            @Qualifier("aisOAuth2ClientCredentials") OAuth2ClientCredentials oAuth2ClientCredentials,
            @Qualifier("aisAuthTokenFetcher")Function<OAuth2TokenFetchParameters, AccessToken> aisAuthTokenFetcher,
            @Qualifier("aisAuthTokenCache") TokenCache tokenCache) {
        // Each authenticator call has the credentials, the resilient fetcher and the shared token
        // cache at hand.
        return new OAuth2ClientCredentialsAuthenticator(oAuth2ClientCredentials, aisAuthTokenFetcher, tokenCache);
    }

    @Bean(name = "aisApimProperties")
    public AisApimProperties aisApimProperties(
            @Value("${ais.apim.headers.bapi-channel-id}") String bapiChannelId,
            @Value("${ais.apim.headers.bapi-app-id}") String bapiAppId,
            @Value("${ais.apim.base-url}") String baseUrl
    ) {
        // The anonymous implementation captures the injected values once. Later property changes
        // are not seen.
        return new AisApimProperties() {
            @Override
            public String getBapiChannelId() {
                return bapiChannelId;
            }
            @Override
            public String getBapiAppId() {
                return bapiAppId;
            }
            @Override
            public String getBaseUrl() {
                return baseUrl;
            }
        };
    }

    @Bean(name = "aisHttpRequestBuilder")
    public HttpRequestBuilder<HttpUriRequest> aisHttpRequestBuilder(
            @Qualifier("stuTalkJsonConverter") AisJsonConverter jsonConverter,
            @Qualifier("aisApimProperties") AisApimProperties aisApimProperties
    ) {
        // Uses the converter for request bodies, and the channel id, app id and base URL from the
        // properties bean.
        return new DefaultHttpRequestBuilder(jsonConverter, aisApimProperties);
    }

    @Bean(name = "aisAuthHttpRequestBuilder")
    public HttpRequestBuilder<HttpUriRequest> aisAuthHttpRequestBuilder(@Value("${ais.apim.auth.oauth2.scope:}") String defaultScope,
                                                                        @Qualifier("aisAuthenticator") Authenticator<ClientCredentialsRequest, ClientCredentialsResult> aisAuthenticator,
                                                                        @Qualifier("aisHttpRequestBuilder") HttpRequestBuilder<HttpUriRequest> requestBuilder) {
        // Wraps the plain builder so requests are authorized with tokens from the authenticator.
        // The scope defaults to an empty string when unset.
        return new AisHttpRequestAuthorizer<>(defaultScope, aisAuthenticator, requestBuilder);
    }

    @Bean(name = "aisHttpAsyncClient")
    public AisHttpAsyncClient aisHttpAsyncClient(@Qualifier("aisAuthHttpRequestBuilder") HttpRequestBuilder<HttpUriRequest> aisAuthHttpRequestBuilder,
                                                 @Qualifier("aisHttpResponseHandler") AisHttpResponseHandler<HttpResponse> responseHandler,
                                                 @Qualifier("aisHttpRequestExecutor") HttpRequestExecutor<HttpUriRequest, HttpResponse> httpRequestExecutor,
                                                 @Qualifier("stuTalkObjectMapper") ObjectMapper objectMapper) {
        // The base client builds requests with the authorizing builder, sends them through the
        // shared executor and hands responses to the handler.
        AisHttpAsyncClient delegate = new AisHttpAsyncClientBase<>(aisAuthHttpRequestBuilder, responseHandler, httpRequestExecutor);
        // Callers of this bean reach the logger first, which delegates to the base client.
        return new AisHttpRequestLogger(objectMapper, delegate);
    }

    @Bean(name = "stuTalkHttpClient")
    public StuTalkHttpClient stuTalkHttpClient(@Qualifier("aisHttpAsyncClient") AisHttpAsyncClient aisHttpAsyncClient,
                                               @Value("${ais.apim.http.timeout:60}") Long timeout) {
        // StuTalk and RODB share one async client and read the same timeout property. Changing its
        // default of 60 affects both clients.
        return new StuTalkHttpClientImpl(aisHttpAsyncClient, timeout);
    }

    @Bean(name = "rodbHttpClient")
    public RodbHttpClient rodbHttpClient(@Qualifier("aisHttpAsyncClient") AisHttpAsyncClient aisHttpAsyncClient,
                                         @Value("${ais.apim.http.timeout:60}") Long timeout) {
        return new RodbHttpClientImpl(aisHttpAsyncClient, timeout);
    }

    // A token fetch failure is retried when its status code is a retriable server error,
    // or when its cause is a socket or timeout exception.
    private boolean isRetriable(Throwable ex) {
        // Any throwable other than TokenFetchException is never retried.
        if (!(ex instanceof TokenFetchException)) return false;

        TokenFetchException tokenEx = (TokenFetchException)ex;
        int statusCode = tokenEx.getStatusCode();
        Throwable cause = tokenEx.getCause();

        // Only the direct cause is checked, not causes nested deeper. For example, status 503 is
        // retried, status 401 with a SocketTimeoutException cause is retried, and status 401 with
        // no cause is not.
        return RETRIABLE_STATUS_CODE.contains(statusCode) ||
                cause instanceof SocketException ||
                cause instanceof SocketTimeoutException ||
                cause instanceof TimeoutException;
    }
}
