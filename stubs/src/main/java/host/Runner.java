/*
 * Runs a JSON scenario end to end. run first clears the store, the SQL tables, the code-rule
 * counters and the trace, then applies the user, meta, data and sql sections in that order, so the
 * steps that follow see the seeded state, and then runs each step in turn. step chooses its action
 * by the first key it finds among operation, form, task, mq, upgrade, call and sqlQuery, and it
 * turns any thrown error into an error and message map, so one failing step does not stop the
 * rest. The output holds the step results together with the store changes and the traced
 * dispatches, messages and files.
 */
package host;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * Host stand-in (Kingdee Cosmic platform): the start. Reads a scenario file (HOST.md "The start"), seeds the
 * store and the SQL database, runs the steps and prints one JSON document.
 */
public final class Runner {
    private Runner() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: java -jar bdtaxr.jar SCENARIO.json");
            System.exit(2);
        }
        String text = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
        System.out.println(JSON.toJSONString(run(JSON.parseObject(text)), SerializerFeature.PrettyFormat,
                SerializerFeature.WriteMapNullValue, SerializerFeature.DisableCircularReferenceDetect,
                SerializerFeature.WriteDateUseDateFormat, SerializerFeature.WriteNonStringKeyAsString));
    }

    /** Runs a scenario and gives the output document. */
    public static Map<String, Object> run(JSONObject scenario) {
        Store.clear();
        Sql.reset();
        kd.bos.servicehelper.coderule.CodeRuleServiceHelper.reset();
        Trace.clear();
        JSONObject user = scenario.getJSONObject("user");
        if (user != null) {
            Session.set(user.getLongValue("id"), user.getString("name"), user.getLongValue("orgId"));
        }
        JSONObject meta = scenario.getJSONObject("meta");
        if (meta != null) {
            Meta.declare(meta);
        }
        JSONObject data = scenario.getJSONObject("data");
        if (data != null) {
            for (String entity : data.keySet()) {
                for (Object row : data.getJSONArray(entity)) {
                    Store.put(entity, Store.fromMap(entity, (JSONObject) row));
                }
            }
        }
        JSONArray sql = scenario.getJSONArray("sql");
        if (sql != null) {
            for (Object s : sql) {
                DB.execute(DBRoute.of("taxc"), (String) s);
            }
        }
        List<Object> results = new ArrayList<>();
        JSONArray steps = scenario.getJSONArray("steps");
        if (steps != null) {
            for (Object s : steps) {
                results.add(step((JSONObject) s));
            }
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("steps", results);
        out.put("store", Store.changes());
        out.put("dispatched", Trace.dispatched());
        out.put("mq", Trace.mq());
        out.put("files", Trace.files());
        return out;
    }

    private static Object step(JSONObject step) {
        try {
            if (step.containsKey("operation")) {
                JSONArray ids = step.getJSONArray("ids");
                JSONObject option = step.getJSONObject("option");
                Map<String, String> opt = new LinkedHashMap<>();
                if (option != null) {
                    option.forEach((k, v) -> opt.put(k, String.valueOf(v)));
                }
                return Operations.toMap(Operations.run(step.getString("entity"), step.getString("operation"),
                        ids == null ? new ArrayList<>() : new ArrayList<>(ids), opt, strings(step.getJSONArray("plugins"))));
            }
            if (step.containsKey("form")) {
                return FormDriver.run(step);
            }
            if (step.containsKey("task")) {
                return Jobs.runTask(step.getString("task"), params(step));
            }
            if (step.containsKey("mq")) {
                return Mq.deliver(step.getString("mq"), step.get("message"));
            }
            if (step.containsKey("upgrade")) {
                return Jobs.runUpgrade(step.getString("upgrade"));
            }
            if (step.containsKey("call")) {
                return call(step.getString("call"), step.getJSONArray("new"), step.getString("method"), step.getJSONArray("args"));
            }
            if (step.containsKey("sqlQuery")) {
                return sqlQuery(step.getString("sqlQuery"));
            }
            throw new IllegalArgumentException("unknown step " + step.keySet());
        } catch (Throwable e) {
            Throwable cause = e;
            while (cause.getCause() != null && (cause instanceof java.lang.reflect.InvocationTargetException
                    || cause.getMessage() == null)) {
                cause = cause.getCause();
            }
            Map<String, Object> error = new LinkedHashMap<>();
            error.put("error", cause.getClass().getName());
            error.put("message", cause.getMessage());
            return error;
        }
    }

    private static Map<String, Object> params(JSONObject step) {
        JSONObject params = step.getJSONObject("params");
        return params == null ? new LinkedHashMap<>() : new LinkedHashMap<>(params);
    }

    private static List<String> strings(JSONArray array) {
        return array == null ? null : array.toJavaList(String.class);
    }

    /** Calls a method; an instance method on a new instance (made with the step's "new" arguments, if given). */
    private static Object call(String className, JSONArray init, String methodName, JSONArray args) throws Exception {
        Class<?> type = Class.forName(className);
        int n = args == null ? 0 : args.size();
        Method best = null;
        int bestScore = -1;
        for (Method m : type.getMethods()) {
            if (m.getName().equals(methodName) && m.getParameterCount() == n) {
                int score = 0;
                for (int i = 0; i < n && score >= 0; i++) {
                    int fit = fit(m.getParameterTypes()[i], args.get(i));
                    score = fit < 0 ? -1 : score + fit;
                }
                if (score > bestScore) {
                    best = m;
                    bestScore = score;
                }
            }
        }
        if (best == null) {
            throw new NoSuchMethodException(className + "." + methodName + " with " + n + " arguments");
        }
        Object[] values = new Object[n];
        Type[] types = best.getGenericParameterTypes();
        for (int i = 0; i < n; i++) {
            values[i] = TypeUtils.cast(args.get(i), types[i], com.alibaba.fastjson.parser.ParserConfig.getGlobalInstance());
        }
        Object target = Modifier.isStatic(best.getModifiers()) ? null
                : init == null ? Registry.newInstance(className) : construct(type, init);
        Object result = best.invoke(target, values);
        return result instanceof kd.bos.dataentity.entity.DynamicObject
                ? Store.toMap((kd.bos.dataentity.entity.DynamicObject) result) : result;
    }

    private static Object construct(Class<?> type, JSONArray init) throws Exception {
        for (java.lang.reflect.Constructor<?> c : type.getConstructors()) {
            if (c.getParameterCount() == init.size()) {
                Object[] values = new Object[init.size()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = TypeUtils.cast(init.get(i), c.getGenericParameterTypes()[i], com.alibaba.fastjson.parser.ParserConfig.getGlobalInstance());
                }
                return c.newInstance(values);
            }
        }
        throw new NoSuchMethodException(type.getName() + " constructor with " + init.size() + " arguments");
    }

    /** How well a JSON value fits a parameter type: 2 as it is, 1 by conversion, -1 not at all. */
    private static int fit(Class<?> param, Object value) {
        if (value == null || param.isInstance(value)) {
            return 2;
        }
        boolean number = Number.class.isAssignableFrom(param) || param.isPrimitive() && param != boolean.class;
        if (value instanceof Number) {
            return number ? 2 : param == String.class ? 1 : -1;
        }
        if (value instanceof JSONArray) {
            return java.util.Collection.class.isAssignableFrom(param) || param.isArray() ? 2 : -1;
        }
        if (value instanceof JSONObject) {
            return number || param == String.class || param.isArray() || java.util.Collection.class.isAssignableFrom(param) ? -1 : 1;
        }
        return number || param == boolean.class || param == Boolean.class || param == java.util.Date.class || param == java.io.File.class
                || param.isEnum() ? 1 : -1;
    }

    private static List<Map<String, Object>> sqlQuery(String sql) {
        List<Map<String, Object>> rows = new ArrayList<>();
        try (DataSet ds = DB.queryDataSet(Runner.class.getName(), DBRoute.of("taxc"), sql)) {
            String[] names = ds.getRowMeta().getFieldNames();
            for (Row row : ds) {
                Map<String, Object> map = new LinkedHashMap<>();
                for (int i = 0; i < names.length; i++) {
                    map.put(names[i], row.get(i));
                }
                rows.add(map);
            }
        }
        return rows;
    }
}
