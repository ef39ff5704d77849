/*
 * Edits a single condition text. The caller's condition custom parameter prefills the condition
 * field, and OK returns the field's current value as a string to the parent and closes the page.
 */
package kd.taxc.bdtaxr.formplugin.template;

import java.util.EventObject;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 动态行 - 编辑 插件
 */
public class DynamicRowConditionPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject event) {
        IDataModel model = this.getModel();
        // 传递参数 动态行规则
        String condition = (String) this.getView().getFormShowParameter().getCustomParam("condition");
        // An empty or absent parameter leaves the field at its default value.
        if(StringUtils.isNotEmpty(condition)){
            model.setValue("condition", condition);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"btnok"}); // 确定按钮（单据头）
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if(key.equalsIgnoreCase("btnok")){
            this.returnData();
        }
    }

    private void returnData() {
        String condition = (String) this.getModel().getValue("condition");
        // The value is returned as read, with no check for empty text.
        this.getView().returnDataToParent(condition);
        this.getView().close();
    }
}
