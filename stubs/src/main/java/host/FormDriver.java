package host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.IListView;

/**
 * Host stand-in (Kingdee Cosmic platform): runs one form step of a scenario: opens the form with its plug-ins
 * (step "plugins", else those registered as form.&lt;formId&gt;), runs its events and gives what the view recorded
 * and the model's values (not for lists). "parent" (a form step) opens first as the form's parent (what it
 * recorded is given as "parent"); "cache" names page-cache keys to give. "ops" declares the types of the form's own
 * operations, "lists" the entities of its embedded lists (control key -> entity); with a pk it opens as a bill
 * (base data: BaseShowParameter). An exception stops the step; it is given as "error"/"message" beside what was recorded.
 */
public final class FormDriver {
    private FormDriver() {
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> run(JSONObject step) {
        String formId = step.getString("form");
        FormShowParameter parameter = step.get("pk") == null ? new FormShowParameter()
                : EntityMetadataCache.getDataEntityType(formId) instanceof BasedataEntityType ? new BaseShowParameter()
                : new BillShowParameter();
        if (step.get("pk") != null) {
            ((BillShowParameter) parameter).setPkId(Orm.key(step.get("pk")));
        }
        parameter.setFormId(formId);
        JSONObject params = step.getJSONObject("params");
        if (params != null) {
            parameter.setCustomParams((Map<String, Object>) plain(params));
        }
        JSONObject parent = step.getJSONObject("parent");
        if (parent != null) {
            parameter.setParentPageId((String) run(parent).get("pageId"));
        }
        if (step.containsKey("status") || step.get("pk") != null) {
            String status = step.containsKey("status") ? step.getString("status") : "EDIT";
            parameter.setStatus(OperationStatus.valueOf(status));
        }
        JSONArray names = step.getJSONArray("plugins");
        List<IFormPlugin> plugins = new ArrayList<>();
        if (names == null) {
            plugins = Registry.instances("form." + formId);
        } else {
            for (Object name : names) {
                plugins.add(Registry.newInstance(String.valueOf(name)));
            }
        }
        FormView.newRequest();
        FormView view = FormView.create(parameter, plugins);
        if (step.containsKey("ops")) {
            view.declareOps(step.getJSONObject("ops"));
        }
        if (step.containsKey("lists")) {
            view.declareLists(step.getJSONObject("lists"));
        }
        Map<String, Object> out = new LinkedHashMap<>();
        try {
            if (view.open(Orm.key(step.get("pk")))) {
                JSONArray events = step.getJSONArray("events");
                for (int i = 0; events != null && i < events.size(); i++) {
                    view.handle(events.getJSONObject(i));
                }
            }
        } catch (RuntimeException | Error e) {
            Throwable cause = e;
            while (cause.getCause() != null && cause.getMessage() == null) {
                cause = cause.getCause();
            }
            out.put("error", cause.getClass().getName());
            out.put("message", cause.getMessage());
        }
        out.putAll(view.record());
        if (view.getModel() != null && !(view instanceof IListView)) {
            out.put("values", Store.toMap(view.getModel().getDataEntity()));
        }
        JSONArray cache = step.getJSONArray("cache");
        for (int i = 0; cache != null && i < cache.size(); i++) {
            ((Map<String, Object>) out.computeIfAbsent("cache", k -> new LinkedHashMap<>())).put(cache.getString(i),
                    view.getPageCache().get(cache.getString(i)));
        }
        if (parent != null && view.getParentView() != null) {
            out.put("parent", ((FormView) view.getParentView()).record());
        }
        return out;
    }

    /** A JSON value as the plain maps and lists a caller passes (no lenient JSON look-ups, e.g. by a number key). */
    @SuppressWarnings("unchecked")
    static Object plain(Object v) {
        if (v instanceof Map) {
            Map<String, Object> m = new LinkedHashMap<>();
            ((Map<String, Object>) v).forEach((k, x) -> m.put(k, plain(x)));
            return m;
        }
        if (v instanceof List) {
            List<Object> l = new ArrayList<>();
            ((List<Object>) v).forEach(x -> l.add(plain(x)));
            return l;
        }
        return v;
    }
}
