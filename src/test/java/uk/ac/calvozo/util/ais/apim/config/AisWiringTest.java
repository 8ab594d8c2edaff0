/*
 * Checks that the Spring configuration and the Guice/Play module each build working StuTalk and
 * RODB clients from the same flat ais.apim.* settings. Before each test, a loopback JDK HttpServer
 * starts with two contexts: a token endpoint that counts the tokens it issues, and a students
 * endpoint that records request headers and answers a fixed JSON body. The settings map is then
 * filled with URLs that point at the server's random port. Spring tests add the map as a property
 * source, and Play tests wrap it in a Typesafe Config inside play.api.Configuration.
 * assertSignedWithOneToken then checks the recorded headers and that only one token was fetched.
 */
package uk.ac.calvozo.util.ais.apim.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.ProvisionException;
import com.google.inject.name.Names;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.typesafe.config.ConfigFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;

import play.api.Configuration;

import uk.ac.calvozo.util.ais.apim.rodb.RodbHttpClient;
import uk.ac.calvozo.util.ais.apim.stutalk.StuTalkHttpClient;
import uk.ac.calvozo.util.ais.core.httpclient.AisHttpRequest;

public class AisWiringTest {

    /**
     * Target type for decoding responses; the anonymous subclass keeps the generic Map<String,
     * String> type available at runtime for Jackson.
     */
    private static final TypeReference<Map<String, String>> STUDENT = new TypeReference<>() { };

    /**
     * Incremented once per token request; the count both names each token (tok1, tok2, ...) and
     * lets tests assert that a single token was reused.
     */
    private final AtomicInteger tokensIssued = new AtomicInteger();
    /**
     * Names are lower-cased because the JDK server's Headers map stores them with a capitalised
     * first letter; only the first value is kept, and a later request overwrites an earlier one's
     * entries.
     */
    private final Map<String, String> seenHeaders = new ConcurrentHashMap<>();
    /**
     * JUnit builds a new instance for each test method, so a test that removes a key does not
     * affect the others.
     */
    private final Map<String, Object> settings = new HashMap<>();
    private HttpServer server;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the OS pick a free port, which is read back after start; backlog 0 means the
        // system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/oauth2/token", exchange -> answer(exchange,
                "{\"access_token\":\"tok" + tokensIssued.incrementAndGet() + "\",\"token_type\":\"Bearer\",\"expires_in\":3600}"));
        server.createContext("/api/students", exchange -> {
            exchange.getRequestHeaders().forEach((name, values) -> seenHeaders.put(name.toLowerCase(), values.get(0)));
            answer(exchange, "{\"name\":\"Ann\"}");
        });
        server.start();
        final String url = "http://localhost:" + server.getAddress().getPort();
        // The base URL ends in /api, so a request path such as /students reaches the server's
        // /api/students context; Map.of rejects duplicate keys, so each setting appears once.
        settings.putAll(Map.of("ais.apim.base-url", url + "/api", "ais.apim.auth.oauth2.auth_url", url + "/oauth2/token",
                "ais.apim.auth.oauth2.client_id", "id", "ais.apim.auth.oauth2.client_secret", "secret",
                "ais.apim.auth.oauth2.scope", "scope", "ais.apim.headers.bapi-channel-id", "channel",
                "ais.apim.headers.bapi-app-id", "app"));
    }

    @After
    public void stopServer() {
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }

    @Test
    public void spring_clientsSendSignedCallsWithOneToken() throws Exception {
        // The property source goes in before register and refresh so bean creation sees the test
        // settings; addFirst gives it precedence over system and environment properties.
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
            // Arrange
            context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("test", settings));
            context.register(AisSpringConfiguration.class);
            context.refresh();

            // Act
            final Map<String, String> posted = context.getBean("stuTalkHttpClient", StuTalkHttpClient.class)
                    .post(new AisHttpRequest("/students", Map.of("name", "Ann")), STUDENT);
            // The count stays at 1 after this second call only if the token fetched for the
            // StuTalk POST was reused.
            final Map<String, String> fetched = context.getBean("rodbHttpClient", RodbHttpClient.class)
                    .getAsync(new AisHttpRequest("/students/1"), STUDENT).get(10, TimeUnit.SECONDS);

            // Assert
            assertEquals("Ann", posted.get("name"));
            assertEquals("Ann", fetched.get("name"));
            assertSignedWithOneToken();
        }
    }

    @Test
    public void play_clientSendsSignedCall() throws IOException {
        // Arrange
        final Injector injector = createInjector();

        // Act
        final Map<String, String> fetched = injector.getInstance(Key.get(StuTalkHttpClient.class, Names.named("stuTalkHttpClient")))
                .get(new AisHttpRequest("/students/1"), STUDENT);

        // Assert
        assertEquals("Ann", fetched.get("name"));
        assertSignedWithOneToken();
        // Guice has no close of its own, so the named async client is closed explicitly here; the
        // Spring test closes its context with try-with-resources instead.
        httpClient(injector).close();
    }

    @Test
    public void play_missingBaseUrl_failsInjection() throws IOException {
        // Arrange
        settings.remove("ais.apim.base-url");
        final Injector injector = createInjector();

        // Act & Assert
        try {
            // createInjector has already succeeded, so the missing base URL must surface only when
            // the client is provisioned, as a ProvisionException whose message mentions base-url.
            injector.getInstance(Key.get(RodbHttpClient.class, Names.named("rodbHttpClient")));
            fail("Injection without ais.apim.base-url must fail");
        } catch (ProvisionException e) {
            assertTrue(e.getMessage().contains("base-url"));
        } finally {
            // Closed in finally so the client is released whether or not provisioning failed.
            httpClient(injector).close();
        }
    }

    private void assertSignedWithOneToken() {
        // tok1 is the first token handed out; a second fetch would show tok2 here and a count of 2
        // below.
        assertEquals("Bearer tok1", seenHeaders.get("authorization"));
        assertEquals("channel", seenHeaders.get("bapi-channel-id"));
        assertEquals("app", seenHeaders.get("bapi-app-id"));
        // These three change on every request, so only their presence is checked.
        assertNotNull(seenHeaders.get("bapi-correlation-id"));
        assertNotNull(seenHeaders.get("bapi-request-id"));
        assertNotNull(seenHeaders.get("bapi-request-timestamp"));
        assertEquals(1, tokensIssued.get());
    }

    private Injector createInjector() {
        final Configuration configuration = new Configuration(ConfigFactory.parseMap(settings));
        // The lambda module supplies the Configuration binding that AisPlayModule depends on.
        return Guice.createInjector(new AisPlayModule(), binder -> binder.bind(Configuration.class).toInstance(configuration));
    }

    private static CloseableHttpAsyncClient httpClient(final Injector injector) {
        return injector.getInstance(Key.get(CloseableHttpAsyncClient.class, Names.named("aisApacheHttpAsyncClient")));
    }

    private static void answer(final HttpExchange exchange, final String body) throws IOException {
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        // Sending the exact length makes the JDK server use a fixed Content-Length rather than
        // chunked encoding.
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

}
