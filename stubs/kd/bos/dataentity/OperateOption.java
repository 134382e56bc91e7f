// Stand-in for the host platform (not product code): the variables one operation run carries.
package kd.bos.dataentity;

import java.util.LinkedHashMap;
import java.util.Map;

public class OperateOption {

    private final Map<String, String> variables = new LinkedHashMap<>();

    public static OperateOption create() {
        return new OperateOption();
    }

    public void setVariableValue(String name, String value) {
        variables.put(name, value);
    }

    public String getVariableValue(String name) {
        return variables.get(name);
    }

    public Map<String, String> getVariables() {
        return new LinkedHashMap<>(variables);
    }

    public void removeVariable(String name) {
        variables.remove(name);
    }

    public boolean containsVariable(String name) {
        return variables.containsKey(name);
    }
}
