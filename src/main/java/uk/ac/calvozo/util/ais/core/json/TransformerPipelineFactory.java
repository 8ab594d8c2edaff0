package uk.ac.calvozo.util.ais.core.json;

/**
 * Creates the {@link StringTransformer} pipelines applied to every JSON string value: serializing
 * optionally normalises newlines; deserializing optionally turns an empty string into null, then
 * optionally normalises newlines. Normalising turns "\r\n" and a lone "\r" into "\n".
 */
public final class TransformerPipelineFactory {

    private static final StringTransformer IDENTITY = json -> json;
    private static final StringTransformer EMPTY_STRING_TO_NULL = json -> json == null || json.isEmpty() ? null : json;
    private static final StringTransformer NORMALISE_NEWLINE = json -> json == null ? null : json.replace("\r\n", "\n").replace('\r', '\n');

    private TransformerPipelineFactory() {
        throw new UnsupportedOperationException("This class should not be instantiated.");
    }

    public static StringTransformer createSerializer(final boolean normaliseNewline) {
        return normaliseNewline ? NORMALISE_NEWLINE : IDENTITY;
    }

    public static StringTransformer createDeserializer(final boolean emptyStringToNull, final boolean normaliseNewline) {
        final StringTransformer first = emptyStringToNull ? EMPTY_STRING_TO_NULL : IDENTITY;
        final StringTransformer second = createSerializer(normaliseNewline);
        return json -> second.transform(first.transform(json));
    }

}
