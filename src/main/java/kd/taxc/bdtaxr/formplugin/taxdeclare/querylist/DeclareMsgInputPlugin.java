/*
 * Form plugin for a message input dialog. Clicking the OK button first checks the inputType and
 * pkid custom params with DeclareUtils.checkGzZfInfo. If the check returns a message, the plugin
 * shows it and cancels the click. Otherwise it runs the parent view's operation named by
 * inputType, passes along the entered msg text, and closes the dialog.
 */
package kd.taxc.bdtaxr.formplugin.taxdeclare.querylist;

import java.util.EventObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.taxc.bdtaxr.common.util.DeclareUtils;

public class DeclareMsgInputPlugin extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(new String[]{"btnok"});
    }
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        Object source = evt.getSource();
        Button btn = (Button) source;
        // Clicks on any button other than btnok are left to their default handling.
        if (!"btnok".equals(btn.getKey())) {
            return;
        }
        //申报动作
        String inputType = this.getView().getFormShowParameter().getCustomParam("inputType").toString();
        Object pkid = this.getView().getFormShowParameter().getCustomParam("pkid");
        String msg = DeclareUtils.checkGzZfInfo(inputType,pkid);
        if(msg != null){
            this.getView().showErrorNotification(msg);
            // Cancelling stops the click here, and close is never reached, so the dialog stays
            // open.
            evt.setCancel(true);
            return;
        }
        OperateOption option = OperateOption.create();
        // The option carries type=msgInput and the typed text under the msgInput key to the
        // parent's operation.
        option.setVariableValue("type","msgInput");
        String msgIn = this.getModel().getValue("msg").toString();
        option.setVariableValue("msgInput",msgIn);
        //调用父界面的操作
        this.getView().getParentView().invokeOperation(inputType, option);
        this.getView().close();
    }
}
