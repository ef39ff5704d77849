/*
 * Handles the OK and Cancel buttons of a script-check form. Any click on either button clears the
 * outprint field, and only OK runs CompareScriptService.runCheck and writes its text into outprint
 * while a loading mask is shown.
 */
package kd.taxc.bdtaxr.formplugin.exportsql;

import java.util.EventObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

public class CompareScriptPlugin extends AbstractFormPlugin {
    CompareScriptService scriptService = new CompareScriptService();
    private static final String OK = "btnok";
    private static final String CANCEL = "btncancel";
    private static final String OUTPRINT = "outprint";


    @Override
    public void initialize() {
        super.initialize();
        this.addClickListeners(OK, CANCEL);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Clearing the field first means Cancel leaves the output empty and OK never shows stale
        // text.
        this.getModel().setValue(OUTPRINT, null);
        String key = ((Control) evt.getSource()).getKey();
        if (OK.equalsIgnoreCase(key)) {
            this.getView().showLoading(new LocaleString("Comparing please wait......"));
            StringBuilder builder = scriptService.runCheck();
            this.getModel().setValue(OUTPRINT, builder.toString());
            this.getView().hideLoading();
        }
    }
}
