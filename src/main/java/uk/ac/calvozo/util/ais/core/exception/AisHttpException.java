/*
 * Runtime exception for failed HTTP calls, carrying an error category and, where a response
 * arrived, its status and body, all folded into a bracketed message. The three-argument
 * constructor with a cause leaves the status and body null and omits them from the message.
 */
package uk.ac.calvozo.util.ais.core.exception;

import java.util.StringJoiner;

public class AisHttpException extends RuntimeException {

    public enum ErrorType {
        HTTP_STATUS_CODE_ERROR,
        MALFORMED_RESPONSE_ERROR,
        CONNECTION_ERROR,
        OTHERS
    }

    private static final long serialVersionUID = -1193143672804622254L;

    private final ErrorType errorType;
    private final Integer statusCode;
    private final String responseBody;

    public AisHttpException(final ErrorType errorType, final String message, final Integer statusCode, final String responseBody) {
        super(createMessage(errorType, message, statusCode, responseBody));
        this.errorType = errorType;
        this.statusCode = statusCode;
        this.responseBody = responseBody;
    }

    /**
     * Delegates first and then sets the cause; initCause is allowed because the delegated
     * constructor sets only the message.
     */
    public AisHttpException(final ErrorType errorType, final String message, final Integer statusCode, final String responseBody, final Throwable cause) {
        this(errorType, message, statusCode, responseBody);
        initCause(cause);
    }

    public AisHttpException(final ErrorType errorType, final String message, final Throwable cause) {
        super(createMessage(errorType, message));
        this.errorType = errorType;
        this.statusCode = null;
        this.responseBody = null;
        initCause(cause);
    }

    public ErrorType getErrorType() {
        return errorType;
    }

    public Integer getStatusCode() {
        return statusCode;
    }

    public String getResponseBody() {
        return responseBody;
    }

    private static String createMessage(final ErrorType errorType, final String message, final Integer statusCode, final String responseBody) {
        // Builds text such as (errorType=HTTP_STATUS_CODE_ERROR,message=Not
        // found,statusCode=404,responseBody={}).
        final StringJoiner joiner = new StringJoiner( ",", "(", ")" );
        joiner.add(String.format("errorType=%s", errorType));
        joiner.add(String.format("message=%s", message));
        // %03d pads to three digits, so 5 prints as 005; a null status prints as null.
        joiner.add(String.format("statusCode=%03d", statusCode));
        joiner.add(String.format("responseBody=%s", responseBody));

        return joiner.toString();
    }

    /**
     * Same layout as above without the status and body fields.
     */
    private static String createMessage(final ErrorType errorType, final String message) {
        final StringJoiner joiner = new StringJoiner( ",", "(", ")" );
        joiner.add(String.format("errorType=%s", errorType));
        joiner.add(String.format("message=%s", message));

        return joiner.toString();
    }
}
