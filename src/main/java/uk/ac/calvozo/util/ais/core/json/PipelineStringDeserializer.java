/*
 * Plugs a StringTransformer into Jackson's reading of String values. Jackson's standard string
 * deserializer does the parsing and coercion first, and the transformer then has the last word, so
 * it may return null or a changed string.
 */
package uk.ac.calvozo.util.ais.core.json;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.StdScalarDeserializer;
import com.fasterxml.jackson.databind.deser.std.StringDeserializer;

import java.io.IOException;

/**
 * Jackson String deserializer that reads each value as Jackson does, then passes it through one
 * {@link StringTransformer}.
 */
public class PipelineStringDeserializer extends StdScalarDeserializer<String> {

    private static final long serialVersionUID = 7307744125941577340L;

    private final StringTransformer transformer;

    public PipelineStringDeserializer(final StringTransformer transformer) {
        super(String.class);
        this.transformer = transformer;
    }

    @Override
    public String deserialize(final JsonParser parser, final DeserializationContext context) throws IOException {
        // With the empty-to-null pipeline, the JSON value "" is read as "" and then returned as
        // null.
        return transformer.transform(StringDeserializer.instance.deserialize(parser, context));
    }

}
