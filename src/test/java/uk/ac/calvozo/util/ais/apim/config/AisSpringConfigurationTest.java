/*
 * Checks beans from AisSpringConfiguration by calling its factory methods directly, with no Spring
 * context. The token fetcher is given an executor that answers with prepared Apache responses and
 * counts its calls, which shows which statuses are retried. The StuTalk converter is built from
 * its object mapper under different flag settings to check string transforms, dates, and null or
 * invalid input.
 */
package uk.ac.calvozo.util.ais.apim.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Instant;
import java.time.LocalDate;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;
import org.junit.Test;

import uk.ac.calvozo.util.ais.auth.credentials.OAuth2ClientCredentials;
import uk.ac.calvozo.util.ais.auth.exception.TokenFetchException;
import uk.ac.calvozo.util.ais.auth.model.OAuth2TokenFetchParameters;
import uk.ac.calvozo.util.ais.auth.token.AccessToken;
import uk.ac.calvozo.util.ais.core.exception.AisJsonProcessingException;
import uk.ac.calvozo.util.ais.core.json.AisJsonConverter;

public class AisSpringConfigurationTest {

    /**
     * Reading into a map of strings lets a test check one field's value after the string pipeline
     * has run.
     */
    private static final TypeReference<Map<String, String>> STUDENT = new TypeReference<>() { };

    private final AisSpringConfiguration configuration = new AisSpringConfiguration();
    /**
     * The token URL is never contacted, because each test passes its own executor that ignores the
     * request.
     */
    private final OAuth2TokenFetchParameters parameters =
            new OAuth2TokenFetchParameters(new OAuth2ClientCredentials("http://localhost/token", "id", "secret"), "scope");

    @Test
    public void aisAuthTokenFetcher_serverErrorThenOk_retriesOnce() {
        // Arrange
        final AtomicInteger calls = new AtomicInteger();

        // Act
        final AccessToken token = fetcherAnswering(calls, 503, 200).apply(parameters);

        // Assert
        assertEquals("tok", token.getTokenValue());
        // Two calls show that the 503 was retried once and that the 200 after it stopped the
        // retries.
        assertEquals(2, calls.get());
    }

    @Test
    public void aisAuthTokenFetcher_badRequest_triedOnce() {
        // Arrange
        final AtomicInteger calls = new AtomicInteger();

        // Act
        final TokenFetchException e = assertThrows(TokenFetchException.class, () -> fetcherAnswering(calls, 400, 200).apply(parameters));

        // Assert
        assertEquals(400, e.getStatusCode());
        // One call shows that a 400 is not retried; the 200 queued after it is never used.
        assertEquals(1, calls.get());
    }

    @Test
    public void aisAuthTokenFetcher_noExpiresIn_tokenKeptButDue() {
        // Arrange
        final HttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
        // The body has no expires_in. The assertion below expects the token to be kept but with an
        // expiry that is not in the future, so it counts as due at once.
        response.setEntity(new StringEntity("{\"access_token\":\"tok\"}", "UTF-8"));

        // Act
        final AccessToken token = configuration.aisAuthTokenFetcher(new ObjectMapper(), request -> CompletableFuture.completedFuture(response))
                .apply(parameters);

        // Assert
        assertEquals("tok", token.getTokenValue());
        assertFalse(token.getExpiryTime().isAfter(Instant.now()));
    }

    @Test
    public void stuTalkJson_emptyStringToNullAndNewlines_followTheirSettings() {
        // Arrange
        final AisJsonConverter converting = converter(true, true);
        // Both flags are off, so this converter shows the unchanged handling of the same inputs
        // for comparison.
        final AisJsonConverter plain = converter(false, false);

        // Act & Assert
        assertNull(converting.fromJsonString("{\"name\":\"\"}", STUDENT).get("name"));
        // The JSON escapes give "a\r\nb\rc", and normalising turns both the pair and the lone
        // carriage return into newlines.
        assertEquals("a\nb\nc", converting.fromJsonString("\"a\\r\\nb\\rc\"", String.class));
        // Writing normalises too, so "a\r\nb" is written with a single escaped newline.
        assertEquals("\"a\\nb\"", converting.toJsonString("a\r\nb"));
        // Without the empty-to-null flag, the empty string survives as "".
        assertEquals("", plain.fromJsonString("{\"name\":\"\"}", STUDENT).get("name"));
        assertEquals("a\r\nb", plain.fromJsonString("\"a\\r\\nb\"", String.class));
        // Without normalising, the carriage return is written back out escaped.
        assertEquals("\"a\\r\\nb\"", plain.toJsonString("a\r\nb"));
    }

    @Test
    public void stuTalkJson_datesReadAndWriteAsYearMonthDay() {
        // Arrange
        final AisJsonConverter converter = converter(true, false);

        // Act
        final Date date = converter.fromJsonString("\"2024-01-31\"", Date.class);

        // Assert
        assertEquals("\"2024-01-31\"", converter.toJsonString(date));
        // Both Date and LocalDate use year-month-day text in each direction, as the Date round
        // trip above shows.
        assertEquals(LocalDate.of(2024, 1, 31), converter.fromJsonString("\"2024-01-31\"", LocalDate.class));
        assertEquals("\"2024-01-31\"", converter.toJsonString(LocalDate.of(2024, 1, 31)));
    }

    @Test
    public void stuTalkJson_nullAndInvalidInput_giveDocumentedResults() {
        // Arrange
        final AisJsonConverter converter = converter(true, false);

        // Act & Assert
        assertThrows(IllegalArgumentException.class, () -> converter.fromJsonString(null, STUDENT));
        // Null input is rejected with IllegalArgumentException, not a JSON processing error.
        assertThrows(IllegalArgumentException.class, () -> converter.fromJsonNode(null, String.class));
        assertThrows(AisJsonProcessingException.class, () -> converter.fromJsonString("{", STUDENT));
        // toJsonNode parses its string argument, so the unclosed "{" fails instead of being stored
        // as a text node.
        assertThrows(AisJsonProcessingException.class, () -> converter.toJsonNode("{"));
        // A null value is written as an empty object, not as JSON null.
        assertEquals("{}", converter.toJsonString(null));
    }

    private AisJsonConverter converter(final boolean emptyStringToNull, final boolean normaliseNewline) {
        // Builds the converter as the configuration does, from a StuTalk object mapper with the
        // given flags.
        return configuration.stuTalkJsonConverter(configuration.stuTalkObjectMapper(emptyStringToNull, normaliseNewline));
    }

    private Function<OAuth2TokenFetchParameters, AccessToken> fetcherAnswering(final AtomicInteger calls, final int... statuses) {
        return configuration.aisAuthTokenFetcher(new ObjectMapper(), request -> {
            // Each executor call takes the next status from the list, so the counter both picks
            // the answer and records how many calls were made. A call past the end of the list
            // would throw ArrayIndexOutOfBoundsException and fail the test.
            final HttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, statuses[calls.getAndIncrement()], "reason");
            // Every answer carries the same valid token body, so only the status decides whether a
            // fetch succeeds.
            response.setEntity(new StringEntity("{\"access_token\":\"tok\",\"token_type\":\"Bearer\",\"expires_in\":3600}", "UTF-8"));
            return CompletableFuture.completedFuture(response);
        });
    }

}
