/*
 * Stand-in for the AIS API gateway (APIM) and its OAuth2 token server, so the library can be tried
 * on this machine. It is not the real gateway. Start it with
 *
 *     java stubs/AisApimStub.java PORT CLIENT_ID CLIENT_SECRET
 *
 * It listens on localhost. POST /oauth2/token issues client-credentials tokens to the client it was
 * started with. Every other path needs one of those tokens and the five bapi-* headers, and works
 * on an in-memory JSON store keyed by path: POST and PUT store the body, GET reads it, DELETE
 * removes it. It prints one line a request: method, URI, status, correlation id.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class AisApimStub {

    private static final long TOKEN_LIFETIME_SECONDS = 3600;
    private static final List<String> BAPI_HEADERS = List.of("bapi-correlation-id", "bapi-channel-id", "bapi-app-id",
            "bapi-request-id", "bapi-request-timestamp");

    private static final Map<String, Instant> TOKENS = new ConcurrentHashMap<>();
    private static final Map<String, String> STORE = new ConcurrentHashMap<>();

    public static void main(final String[] args) throws IOException {
        if (args.length != 3) {
            System.err.println("Usage: java stubs/AisApimStub.java PORT CLIENT_ID CLIENT_SECRET");
            System.exit(2);
        }
        final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> handle(exchange, args[1], args[2]));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("AIS APIM stub listening on http://localhost:" + server.getAddress().getPort());
    }

    private static void handle(final HttpExchange exchange, final String clientId, final String clientSecret) throws IOException {
        final String method = exchange.getRequestMethod();
        final String path = exchange.getRequestURI().getPath();
        final String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status = 200;
        String answer;

        if ("/oauth2/token".equals(path) && "POST".equals(method)) {
            final Map<String, String> form = parseForm(body);
            if ("client_credentials".equals(form.get("grant_type")) && clientId.equals(form.get("client_id"))
                    && clientSecret.equals(form.get("client_secret"))) {
                final String token = UUID.randomUUID().toString();
                TOKENS.put(token, Instant.now().plusSeconds(TOKEN_LIFETIME_SECONDS));
                answer = String.format("{\"access_token\":\"%s\",\"token_type\":\"Bearer\",\"expires_in\":%d}", token, TOKEN_LIFETIME_SECONDS);
            } else {
                status = 401;
                answer = "{\"error\":\"invalid_client\"}";
            }
        } else if (!isIssuedToken(exchange.getRequestHeaders().getFirst("Authorization"))) {
            status = 401;
            answer = "{\"error\":\"invalid_token\"}";
        } else if (!BAPI_HEADERS.stream().allMatch(exchange.getRequestHeaders()::containsKey)) {
            status = 400;
            answer = "{\"error\":\"missing bapi-* header\"}";
        } else {
            answer = switch (method) {
                case "POST", "PUT" -> {
                    STORE.put(path, body);
                    yield body;
                }
                case "GET" -> STORE.get(path);
                case "DELETE" -> STORE.remove(path);
                default -> null;
            };
            if (answer == null) {
                status = 404;
                answer = "{\"error\":\"not found\"}";
            }
        }

        final byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        System.out.printf("%s %s %d %s%n", method, exchange.getRequestURI(), status,
                exchange.getRequestHeaders().getFirst("bapi-correlation-id"));
    }

    private static boolean isIssuedToken(final String authorization) {
        if (authorization == null || !authorization.startsWith("Bearer ")) {
            return false;
        }
        final Instant expiry = TOKENS.get(authorization.substring("Bearer ".length()));
        return expiry != null && expiry.isAfter(Instant.now());
    }

    private static Map<String, String> parseForm(final String body) {
        final Map<String, String> form = new HashMap<>();
        for (final String pair : body.split("&")) {
            final int equals = pair.indexOf('=');
            if (equals > 0) {
                form.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

}
