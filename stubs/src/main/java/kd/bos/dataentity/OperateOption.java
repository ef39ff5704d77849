package kd.bos.dataentity;

import java.util.LinkedHashMap;
import java.util.Map;

/** Host stand-in (Kingdee Cosmic platform): named options (variables) passed to an operation. */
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

    public boolean containsVariable(String name) {
        return variables.containsKey(name);
    }
}
