package uk.ac.calvozo.util.ais.core.exception;

/**
 * Unchecked failure to read or write JSON.
 */
public class AisJsonProcessingException extends RuntimeException {

    private static final long serialVersionUID = 4393546279160354316L;

    public AisJsonProcessingException(final String message, final Throwable cause) {
        super(message, cause);
    }

}
