package uk.ac.calvozo.util.ais.core.helpers;

import java.time.format.DateTimeFormatter;

/**
 * Constants of the APIM protocol.
 */
public final class AisApimConstants {

    /**
     * The UTC 'bapi-request-timestamp' header: ISO-8601 with milliseconds, such as
     * "2024-01-31T09:05:00.123Z".
     */
    public static final DateTimeFormatter BAPI_REQ_TIMESTAMP_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

    private AisApimConstants() {
        throw new UnsupportedOperationException("This class should not be instantiated.");
    }

}
