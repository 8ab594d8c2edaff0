package uk.ac.calvozo.util.ais.auth.exception;

/**
 * Unchecked failure to fetch a token from the Authorization Server. The status code is -1 when no
 * HTTP status applies.
 */
public class TokenFetchException extends RuntimeException {

    private static final long serialVersionUID = 2829190917386375426L;

    private final int statusCode;
    private final String responseBody;

    public TokenFetchException(final String message, final int statusCode, final String responseBody) {
        super(message);
        this.statusCode = statusCode;
        this.responseBody = responseBody;
    }

    public TokenFetchException(final String message, final int statusCode, final String responseBody, final Throwable cause) {
        super(message, cause);
        this.statusCode = statusCode;
        this.responseBody = responseBody;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getResponseBody() {
        return responseBody;
    }

}
