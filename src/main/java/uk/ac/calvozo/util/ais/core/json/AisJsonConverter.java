package uk.ac.calvozo.util.ais.core.json;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;

import uk.ac.calvozo.util.ais.core.exception.AisJsonProcessingException;

/**
 * The ais json serialisation interface, it defines the generic serialisers and deserialisers.
 *
 */
public interface AisJsonConverter {

    /**
     * Deserialise the given jsonNode to the given type, the given type should be supported by the underlying implementation.
     *
     * @param json          - the json node to use
     * @param typeReference - the type reference to be used to convert the json node to
     * @param <T>           - the target object type
     * @return target object
     * @throws AisJsonProcessingException if there is an exception raised during the deserialisation
     */
    <T> T fromJsonNode(JsonNode json, TypeReference<T> typeReference) throws AisJsonProcessingException;

    /**
     * Deserialise the given jsonNode to the given type.
     *
     * @param json  - the json node to use
     * @param clazz - the class of the type
     * @param <T>   - the target object type
     * @return target object
     * @throws AisJsonProcessingException if there is an exception raised during the deserialisation
     */
    <T> T fromJsonNode(JsonNode json, Class<T> clazz) throws AisJsonProcessingException;

    /**
     * Deserialise the given json string to the given type, the given type should be supported by the underlying implementation.
     *
     * @param json          - the json string to use
     * @param typeReference - the type reference to be used to convert the json string to
     * @param <T>           - the target object type
     * @return target object
     * @throws AisJsonProcessingException if there is an exception raised during the deserialisation
     */
    <T> T fromJsonString(String json, TypeReference<T> typeReference) throws AisJsonProcessingException;

    /**
     * Deserialise the given json string to the given type.
     *
     * @param json  - the json string to use
     * @param clazz - the class of the type
     * @param <T>   - the target object type
     * @return target object
     * @throws AisJsonProcessingException if there is an exception raised during the deserialisation
     */
    <T> T fromJsonString(String json, Class<T> clazz) throws AisJsonProcessingException;

    /**
     * Serialise the given object to json string.
     *
     * @param obj - the object to serialise
     * @return json string
     * @throws AisJsonProcessingException if there is an exception raised during the serialisation.
     */
    String toJsonString(Object obj) throws AisJsonProcessingException;

    /**
     * Deserialise the given json string to a Json Node.
     *
     * @param json the json string to use
     * @return Json Node
     * @throws AisJsonProcessingException if there is an exception raised during the deserialisation
     */
    JsonNode toJsonNode(String json) throws AisJsonProcessingException;

}
