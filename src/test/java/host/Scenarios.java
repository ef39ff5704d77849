package host;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

/** Runs a scenario (HOST.md "The start") given as JSON text, for the tests. */
public final class Scenarios {
    private Scenarios() {
    }

    public static Map<String, Object> run(String json) {
        // The fastjson parse accepts the single-quoted strings the tests use.
        return Runner.run(JSON.parseObject(json));
    }

    /** The result of step i of a run. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> step(Map<String, Object> out, int i) {
        // Throws if out has no "steps" list or if i is out of range.
        return ((List<Map<String, Object>>) out.get("steps")).get(i);
    }
}
