package kd.bos.form;

import kd.bos.form.plugin.IFormPlugin;

/** Host stand-in (Kingdee Cosmic platform): the plug-in and action id told when a shown form closes. */
public class CloseCallBack {
    private final IFormPlugin plugin;
    private final String actionId;

    public CloseCallBack(IFormPlugin plugin, String actionId) {
        this.plugin = plugin;
        this.actionId = actionId;
    }

    public IFormPlugin getPlugin() {
        return plugin;
    }

    public String getActionId() {
        return actionId;
    }
}
