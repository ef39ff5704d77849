package kd.bos.form.plugin;

import java.util.ArrayList;
import java.util.List;

/** Host stand-in (Kingdee Cosmic platform): the plug-ins of a view, in their order. */
public class FormViewPluginProxy {
    private final List<IFormPlugin> plugIns;

    public FormViewPluginProxy(List<IFormPlugin> plugIns) {
        this.plugIns = new ArrayList<>(plugIns);
    }

    public List<IFormPlugin> getPlugIns() {
        return plugIns;
    }

    /** The plug-in of a class name, or null. */
    public IFormPlugin getPlugin(String className) {
        for (IFormPlugin p : plugIns) {
            if (p.getClass().getName().equals(className)) {
                return p;
            }
        }
        return null;
    }
}
