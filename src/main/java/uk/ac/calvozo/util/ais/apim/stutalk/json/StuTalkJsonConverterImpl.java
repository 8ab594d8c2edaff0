package uk.ac.calvozo.util.ais.apim.stutalk.json;

import com.fasterxml.jackson.databind.ObjectMapper;

import uk.ac.calvozo.util.ais.core.json.AbstractAisJsonConverter;

/**
 * StuTalk JSON converter, reading and writing with the StuTalk {@link ObjectMapper}.
 */
public class StuTalkJsonConverterImpl extends AbstractAisJsonConverter {

    public StuTalkJsonConverterImpl(final ObjectMapper objectMapper) {
        super(objectMapper);
    }

}
