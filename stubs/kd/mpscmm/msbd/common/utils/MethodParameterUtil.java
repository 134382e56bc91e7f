// Stand-in for the base-data module kd.mpscmm (not product code): reads a validator's custom
// parameter, the text of a JSON object.
package kd.mpscmm.msbd.common.utils;

import java.io.UncheckedIOException;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.util.StringUtils;

public class MethodParameterUtil {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** The key's value as text; null when the key is absent or the parameter blank. */
    public static String getValue(String customParameter, String key) {
        if (StringUtils.isBlank(customParameter)) {
            return null;
        }
        try {
            JsonNode value = MAPPER.readTree(customParameter).get(key);
            return value == null || value.isNull() ? null : value.asText();
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException(e);
        }
    }
}
