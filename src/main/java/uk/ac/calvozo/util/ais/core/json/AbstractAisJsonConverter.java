/*
 * Implements the JSON conversion contract on top of one Jackson ObjectMapper supplied by the
 * subclass, so every read and write follows that mapper's configuration. Each deserialising method
 * first rejects a null input with IllegalArgumentException. It then hands the input to the mapper
 * and wraps any Jackson IOException in AisJsonProcessingException, whose message names the target
 * type. Serialising maps null to an empty object instead of failing. The mapper is the only state
 * the class keeps.
 */
package uk.ac.calvozo.util.ais.core.json;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import uk.ac.calvozo.util.ais.core.exception.AisJsonProcessingException;

/**
 * The abstract ais json serialisation class, it defines the generic serialisers and deserialisers.
 *
 *
 */
public abstract class AbstractAisJsonConverter implements AisJsonConverter {

    private static final String JSON_NODE_MUST_NOT_BE_NULL = "jsonNode must not be null";
    private static final String JSON_STRING_MUST_NOT_BE_NULL = "json string must not be null";

    /**
     * Shared with subclasses, and every conversion here goes through it, so its registered modules
     * and feature settings decide how each type is read and written.
     */
    protected final ObjectMapper objectMapper;

    /**
     * Constructor taking in a ready-made {@link ObjectMapper}.
     *
     * @param objectMapper
     */
    protected AbstractAisJsonConverter(final ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    @Override
    public <T> T fromJsonNode(final JsonNode json, final TypeReference<T> typeReference) {
        // Checked up front so a null node gives a clear argument error instead of a
        // NullPointerException from json.traverse().
        if (json == null) {
            throw new IllegalArgumentException(JSON_NODE_MUST_NOT_BE_NULL);
        }

        try {
            // traverse() exposes the tree as a token stream, so readValue can bind it to a full
            // generic type such as a list of some element type, which a plain Class cannot
            // express.
            return objectMapper.readValue(json.traverse(), typeReference);
        } catch (IOException e) {
            // getTypeName on the reference's type includes its type arguments, so the message
            // shows the complete generic target.
            throw new AisJsonProcessingException(
                String.format("Unable to deserialise the given jsonNode to %s", typeReference.getType().getTypeName()), e);
        }
    }

    @Override
    public <T> T fromJsonNode(final JsonNode json, final Class<T> clazz) {
        if (json == null) {
            throw new IllegalArgumentException(JSON_NODE_MUST_NOT_BE_NULL);
        }

        try {
            // treeToValue binds the tree directly; its JsonProcessingException is a subclass of
            // IOException, so the catch below covers it.
            return objectMapper.treeToValue(json, clazz);
        } catch (IOException e) {
            throw new AisJsonProcessingException(
                String.format("Unable to deserialise the given jsonNode to %s", clazz.getTypeName()), e);
        }
    }

    @Override
    public <T> T fromJsonString(final String json, final TypeReference<T> typeReference) {
        if (json == null) {
            throw new IllegalArgumentException(JSON_STRING_MUST_NOT_BE_NULL);
        }

        try {
            // Parsing and binding happen in one pass, so malformed text and a type mismatch both
            // arrive here as IOException subclasses.
            return objectMapper.readValue(json, typeReference);
        } catch (IOException e) {
            throw new AisJsonProcessingException(String.format("Unable to deserialise the given jsonString to %s",
                                                               typeReference.getType().getTypeName()), e);
        }
    }

    @Override
    public <T> T fromJsonString(final String json, final Class<T> clazz) {
        if (json == null) {
            throw new IllegalArgumentException(JSON_STRING_MUST_NOT_BE_NULL);
        }

        try {
            return objectMapper.readValue(json, clazz);
        } catch (IOException e) {
            throw new AisJsonProcessingException(String.format("Unable to deserialise the given jsonString to %s",
                                                               clazz.getTypeName()), e);
        }
    }

    @Override
    public String toJsonString(final Object obj) {
        // treat a null object as being the same as an empty JSON object
        if (obj == null) {
            return "{}";
        }
        try {
            // Only Jackson serialisation failures are wrapped; the checked exception is converted
            // so callers deal with a single exception type.
            return objectMapper.writeValueAsString(obj);
        } catch (JsonProcessingException e) {
            throw new AisJsonProcessingException("Unable to serialise the given object to String.", e);
        }
    }

    @Override
    public JsonNode toJsonNode(final String json) {
        if (json == null) {
            throw new IllegalArgumentException("json string must not be null.");
        }

        try {
            // Returns the root of the parsed tree, which callers can inspect and later pass back
            // to fromJsonNode.
            return objectMapper.readTree(json);
        } catch (IOException e) {
            throw new AisJsonProcessingException("Unable to deserialise JSON string to JsonNode.", e);
        }

    }
}
