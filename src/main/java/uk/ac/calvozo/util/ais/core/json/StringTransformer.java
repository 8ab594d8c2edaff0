package uk.ac.calvozo.util.ais.core.json;

/**
 * String transformer interface.
 * Provides a transformation method that will be used when transforming a raw (probably JSON) string.
 *
 */
public interface StringTransformer {

    /**
     * Accepts a JSON string as input, returns after performing a transformation operation.
     * Implementation dependent.
     *
     * @param json the input string
     * @return the transformed string
     */
    String transform(String json);

}
