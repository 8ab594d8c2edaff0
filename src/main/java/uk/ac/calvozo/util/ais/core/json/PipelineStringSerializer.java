/*
 * Plugs a StringTransformer into Jackson's writing of String values, passing each value it is
 * given through the transformer before writing it as a JSON string.
 */
package uk.ac.calvozo.util.ais.core.json;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;

/**
 * Jackson String serializer that writes each value through one {@link StringTransformer}.
 */
public class PipelineStringSerializer extends StdSerializer<String> {

    private static final long serialVersionUID = -2484329436582390212L;

    private final StringTransformer transformer;

    public PipelineStringSerializer(final StringTransformer transformer) {
        super(String.class);
        this.transformer = transformer;
    }

    @Override
    public void serialize(final String value, final JsonGenerator generator, final SerializerProvider provider) throws IOException {
        // With newline normalising, the Java string "a\r\nb" is written as the JSON string "a\nb".
        generator.writeString(transformer.transform(value));
    }

}
