package uk.ac.calvozo.util.ais.auth.token;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;

/**
 * Unknown fields in the token response are ignored, so extra fields the server adds do not break
 * parsing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AccessToken {

    private final String tokenType;
    private final String tokenValue;
    private final Long expiresIn;
    private final Instant expiryTime;

    @JsonCreator
    public AccessToken(@JsonProperty("access_token") final String tokenValue,
                       @JsonProperty("token_type") final String tokenType,
                       @JsonProperty("expires_in") final Long expiresIn) {
        this.tokenValue = tokenValue;
        this.tokenType = tokenType;
        this.expiresIn = expiresIn;
        // Expiry is fixed when the response is parsed, not when the server issued it. For example,
        // expires_in 3600 parsed at 12:00:00 gives 13:00:00. Without expires_in the token is used
        // once and counts as expired at once.
        this.expiryTime = Instant.now().plusSeconds(expiresIn == null ? 0 : expiresIn);
    }

    public String getTokenValue() {
        return tokenValue;
    }

    public String getTokenType() {
        return tokenType;
    }

    public Long getExpiresIn() {
        return expiresIn;
    }

    public Instant getExpiryTime() {
        return expiryTime;
    }

}
