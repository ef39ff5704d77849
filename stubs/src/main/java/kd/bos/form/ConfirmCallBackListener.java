package kd.bos.form;

import kd.bos.form.plugin.IFormPlugin;

/** Host stand-in (Kingdee Cosmic platform): the callback id and plug-in told when a confirm box closes. */
public class ConfirmCallBackListener {
    private final String callBackId;
    private final IFormPlugin plugin;

    public ConfirmCallBackListener(String callBackId, IFormPlugin plugin) {
        this.callBackId = callBackId;
        this.plugin = plugin;
    }

    public String getCallBackId() {
        return callBackId;
    }

    public IFormPlugin getPlugin() {
        return plugin;
    }
}
