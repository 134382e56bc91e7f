// Stand-in for the host platform (not product code): the launcher that does the host's part. It
// loads the input file into the store and metadata, runs the operation or task named in "run"
// and prints the operations run, the option's variables, what the services recorded and the store.
package host;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public final class Launcher {

    private Launcher() {
    }

    public static void main(String[] args) throws IOException {
        JsonNode input = Json.MAPPER.readTree(new File(args[0]));
        System.out.println(Json.MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(run(input)));
    }

    /** Runs one input and gives the output document. */
    public static Map<String, Object> run(JsonNode input) {
        load(input);
        JsonNode run = input.path("run");
        OperateOption option = OperateOption.create();
        if (run.has("task")) {
            try {
                AbstractTask task = (AbstractTask) Class.forName(run.get("task").asText()).getDeclaredConstructor()
                        .newInstance();
                task.execute(RequestContext.get(), convert(run.path("params"), new HashMap<>()));
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("cannot start task " + run.get("task"), e);
            }
        } else if (run.has("operation")) {
            run.path("variables").properties().forEach(v -> option.setVariableValue(v.getKey(), v.getValue().asText()));
            List<Object> ids = new ArrayList<>();
            run.path("ids").forEach(id -> ids.add(id.asLong()));
            OperationServiceHelper.executeOperate(run.get("operation").asText(), run.get("entity").asText(),
                    ids.toArray(), option);
        }
        Map<String, Object> output = new LinkedHashMap<>();
        output.put("operations", Store.OPERATIONS);
        output.put("variables", option.getVariables());
        output.put("events", Store.EVENTS);
        output.put("appLogs", Store.APP_LOGS);
        output.put("messages", Store.MESSAGES);
        output.put("attachments", Store.ATTACHMENTS);
        Map<String, Object> data = new LinkedHashMap<>();
        Store.DATA.forEach((entity, bills) -> data.put(entity, Json.plain(bills)));
        output.put("data", data);
        return output;
    }

    private static void load(JsonNode input) {
        Store.clear();
        Store.userId = input.path("user").asLong(1L);
        Store.METADATA.putAll(convert(input.path("metadata"), new LinkedHashMap<>()));
        input.path("data").properties().forEach(entity -> {
            for (JsonNode bill : entity.getValue()) {
                Store.write(Json.object(bill, EntityMetadataCache.getDataEntityType(entity.getKey())));
            }
        });
        Store.LINKS.addAll(convert(input.path("links"), new ArrayList<>()));
        Store.ATTACHMENTS.addAll(convert(input.path("attachments"), new ArrayList<>()));
        Store.APP_PARAMETERS.putAll(convert(input.path("appParameters"), new LinkedHashMap<>()));
    }

    @SuppressWarnings("unchecked")
    private static <T> T convert(JsonNode node, T empty) {
        return node.isMissingNode() || node.isNull() ? empty : (T) Json.MAPPER.convertValue(node, Object.class);
    }
}
