package kd.scmc.conm;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.json.JsonReadFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;

import host.Json;
import host.Launcher;

/**
 * Runs a job the way the host does: one input through the launcher, whose output the tests read.
 * Inputs are written in relaxed JSON (single quotes, unquoted keys).
 */
public abstract class JobTest {

    private static final ObjectMapper RELAXED = JsonMapper.builder()
            .enable(JsonReadFeature.ALLOW_SINGLE_QUOTES, JsonReadFeature.ALLOW_UNQUOTED_FIELD_NAMES).build();

    protected static JsonNode run(String input) {
        try {
            return Json.MAPPER.valueToTree(Launcher.run(RELAXED.readTree(input)));
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Metadata binding the plug-ins, in this order, to the operation of the entity. */
    protected static String bind(String entity, String operation, String... plugins) {
        return "metadata:{" + entity + ":{appId:'conm',operations:{" + operation + ":{plugins:['"
                + String.join("','", plugins) + "']}}}}";
    }

    /** Metadata binding the validator, with its custom parameter (JSON text), to the operation of the entity. */
    protected static String bindValidator(String entity, String operation, Class<?> validator, String parameter) {
        return "metadata:{" + entity + ":{operations:{" + operation + ":{validators:[{class:'" + validator.getName()
                + "',customparameter:'" + parameter + "'}]}}}}";
    }

    /** The stored bill of the entity with the id, after the run. */
    protected static JsonNode bill(JsonNode out, String entity, long id) {
        for (JsonNode bill : out.path("data").path(entity)) {
            if (bill.path("id").asLong() == id) {
                return bill;
            }
        }
        return null;
    }

    /** Every error message of every operation run. */
    protected static List<String> errors(JsonNode out) {
        List<String> messages = new ArrayList<>();
        out.path("operations").forEach(op -> op.path("errors").forEach(e -> messages.add(e.path("message").asText())));
        return messages;
    }

    /** The ids the first operation passed. */
    protected static List<Long> success(JsonNode out) {
        List<Long> ids = new ArrayList<>();
        out.path("operations").path(0).path("success").forEach(id -> ids.add(id.asLong()));
        return ids;
    }

    /** Every operation run as "entity operation ids", sorted (tasks run entities in no set order). */
    protected static List<String> ops(JsonNode out) {
        List<String> ops = new ArrayList<>();
        out.path("operations").forEach(o -> ops.add(o.path("entity").asText() + " " + o.path("operation").asText() + " " + o.path("ids")));
        ops.sort(null);
        return ops;
    }

    /** Today plus the days, as yyyy-MM-dd. */
    protected static String day(int days) {
        return LocalDate.now().plusDays(days).toString();
    }
}
