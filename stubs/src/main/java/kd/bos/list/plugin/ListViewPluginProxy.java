package kd.bos.list.plugin;

import java.util.List;

import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;

/** Host stand-in (Kingdee Cosmic platform): the plug-ins of a list view; tells the list plug-ins list events. */
public class ListViewPluginProxy extends FormViewPluginProxy {
    public ListViewPluginProxy(List<IFormPlugin> plugIns) {
        super(plugIns);
    }

    public void fireBeforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        for (IFormPlugin p : getPlugIns()) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).beforeCreateListColumns(args);
            }
        }
    }
}
