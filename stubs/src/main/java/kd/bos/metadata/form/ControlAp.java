package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

/** Host stand-in (Kingdee Cosmic platform): the layout metadata of a control, from which it is built at run time. */
public abstract class ControlAp {
    private String id;
    private String key;
    private LocaleString name;
    private LocaleString width;
    private LocaleString height;

    public void setId(String id) {
        this.id = id;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public void setWidth(LocaleString width) {
        this.width = width;
    }

    public void setHeight(LocaleString height) {
        this.height = height;
    }

    /** The control's metadata as the client gets it: id, key, type, name (and what the kind adds). */
    public Map<String, Object> createControl() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", id);
        m.put("key", key);
        m.put("type", getClass().getSimpleName().replace("Ap", ""));
        if (name != null) {
            m.put("name", name.toString());
        }
        return m;
    }

    /** The run-time control of this metadata. */
    public Control buildRuntimeControl() {
        Control c = newControl();
        c.setKey(key);
        return c;
    }

    protected abstract Control newControl();
}
