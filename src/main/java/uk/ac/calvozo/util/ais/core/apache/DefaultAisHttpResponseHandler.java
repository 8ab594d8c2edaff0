/*
 * Reads the body of an Apache response as UTF-8 text before it looks at the status, so the text is
 * at hand for an error report whatever the outcome. The status then decides whether to throw or to
 * map the body.
 */
package uk.ac.calvozo.util.ais.core.apache;

import com.fasterxml.jackson.core.type.TypeReference;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

import uk.ac.calvozo.util.ais.core.exception.AisHttpException;
import uk.ac.calvozo.util.ais.core.exception.AisHttpException.ErrorType;
import uk.ac.calvozo.util.ais.core.exception.AisJsonProcessingException;
import uk.ac.calvozo.util.ais.core.httpclient.AisHttpResponseHandler;
import uk.ac.calvozo.util.ais.core.json.AisJsonConverter;

/**
 * Maps a 2xx body with the JSON converter; a 2xx with no body gives null. Any other status is an
 * HTTP_STATUS_CODE_ERROR and a body that does not map is a MALFORMED_RESPONSE_ERROR, both carrying
 * the status and the body.
 */
public class DefaultAisHttpResponseHandler implements AisHttpResponseHandler<HttpResponse> {

    private final AisJsonConverter jsonConverter;

    public DefaultAisHttpResponseHandler(final AisJsonConverter jsonConverter) {
        this.jsonConverter = jsonConverter;
    }

    @Override
    public <T> T handleResponse(final HttpResponse response, final TypeReference<T> typeReference) {
        final int statusCode = response.getStatusLine().getStatusCode();
        final String body;
        try {
            // A response with no entity leaves the body null. Reading it first lets the status
            // error below carry it.
            body = response.getEntity() == null ? null : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new AisHttpException(ErrorType.CONNECTION_ERROR, "Unable to read the response body.", e);
        }

        // Only 200 to 299 pass. A 404, for example, throws with the status line's reason phrase as
        // the message.
        if (statusCode < 200 || statusCode > 299) {
            throw new AisHttpException(ErrorType.HTTP_STATUS_CODE_ERROR, response.getStatusLine().getReasonPhrase(), statusCode, body);
        }
        // StringUtils.isEmpty treats null and "" alike, so a 204 with no content returns null
        // rather than reaching the converter.
        if (StringUtils.isEmpty(body)) {
            return null;
        }

        try {
            return jsonConverter.fromJsonString(body, typeReference);
        } catch (AisJsonProcessingException e) {
            // Keeps the status and raw body, so a caller can see what the server sent when a 200
            // body does not fit the type.
            throw new AisHttpException(ErrorType.MALFORMED_RESPONSE_ERROR, e.getMessage(), statusCode, body, e);
        }
    }

}
