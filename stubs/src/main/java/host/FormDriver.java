package host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.IListView;

/**
 * Host stand-in (Kingdee Cosmic platform): runs one form step of a scenario: opens the form with its plug-ins
 * (step "plugins", else those registered as form.&lt;formId&gt;), runs its events and gives what the view recorded
 * and the model's values (not for lists). An exception stops the step; it is given as "error"/"message" beside
 * what was recorded.
 */
public final class FormDriver {
    private FormDriver() {
    }

    public static Map<String, Object> run(JSONObject step) {
        String formId = step.getString("form");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        JSONObject params = step.getJSONObject("params");
        if (params != null) {
            parameter.setCustomParams(params);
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
        FormView view = FormView.create(parameter, plugins);
        Map<String, Object> out = new LinkedHashMap<>();
        try {
            if (view.open(step.get("pk"))) {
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
        return out;
    }
}
