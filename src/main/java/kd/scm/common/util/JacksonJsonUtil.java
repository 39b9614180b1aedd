/*
 * Writes objects as JSON and reads JSON arrays into typed lists through one shared Jackson mapper.
 * Any IOException is wrapped in an IllegalArgumentException.
 */
package kd.scm.common.util;

import java.io.IOException;
import java.util.List;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * JSON text through Jackson; decimals read back as BigDecimal.
 */
public class JacksonJsonUtil {

    /**
     * USE_BIG_DECIMAL_FOR_FLOATS makes decimal numbers read into untyped targets such as maps or
     * Object fields arrive as BigDecimal, keeping their exact digits.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS);

    public static String toJSON(Object obj) {
        try {
            return MAPPER.writeValueAsString(obj);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static <T> List<T> fromJSONList(String json, Class<?> cls) {
        try {
            return MAPPER.readValue(json, MAPPER.getTypeFactory().constructCollectionType(List.class, cls));
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
