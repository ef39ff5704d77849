/*
 * Opens the initialization guide form "tam_base_init_guide" inside the current form in view
 * status, passing the id of the bill's "org" value. This happens both when the user clicks the
 * "labelap1" label and automatically after the bill's data loads. The automatic path replays the
 * click through the form controller: it posts the given post data, re-registers listeners, then
 * calls click on the control by reflection, which reaches the click handler here. Exceptions
 * raised during that reflective call are logged and not rethrown.
 */
package kd.taxc.bdtaxr.formplugin.init;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.IFormController;

import org.apache.commons.lang3.reflect.MethodUtils;

/**
 * 初始化配置：基础单据业务实现类
 * <p>
 * kd.taxc.bdtaxr.formplugin.init.AbstractBaseInitConfigBillPlugin
 * </p>
 */
public class AbstractBaseInitConfigBillPlugin extends AbstractBillPlugIn {

    protected static final String PAGE_STATUS = "pagestatus";

    private static Log LOGGER = LogFactory.getLog(AbstractBaseInitConfigBillPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        // Registering "labelap1" is what routes both the real click and the replayed click from
        // afterLoadData into click below.
        addClickListeners(new String[]{"labelap1"});
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        // 点击了初始化配置向导
        if ("labelap1".equals(control.getKey())) {
            FormShowParameter param = new FormShowParameter();
            Map<String, Object> customParams = new HashMap<>(4);
            // The org field must be filled; if it is empty, org is null and getLong throws, so the
            // guide cannot open.
            DynamicObject org = (DynamicObject) getModel().getValue("org");
            customParams.put("org", org.getLong("id"));
            param.setFormId("tam_base_init_guide");
            param.setStatus(OperationStatus.VIEW);
            param.setCustomParams(customParams);
            // InCurrentForm replaces the bill's own content with the guide rather than opening a
            // new tab.
            param.getOpenStyle().setShowType(ShowType.InCurrentForm);
            this.getView().showForm(param);
        }
    }

    /**
     * The JSON holds one call: key "labelap1", method "click", no arguments, and post data made of
     * an empty map and an empty list.
     */
    @Override
    public void afterLoadData(EventObject e) {
        // 加载数据后模拟点击初始化配置向导
        List<Map<String, Object>> params = SerializationUtils.fromJsonString(
                "[{\"key\":\"labelap1\",\"methodName\":\"click\",\"args\":[],\"postData\":[{},[]]}]", List.class);
        // 调用
        invokeOperation(this.getView(), params);
    }

    /**
     * Each entry is a map with "key", "methodName", "args" (a list) and "postData" (a list of
     * maps); a blank key targets the controller itself, otherwise the control with that key.
     */
    private void invokeOperation(IFormView view, List<Map<String, Object>> params) {
        IFormController srv = (IFormController) view.getService(IFormController.class);
        for (Map<String, Object> param : params) {
            String key = (String) param.get("key");
            String methodName = (String) param.get("methodName");
            Object argsValue = param.get("args");
            Object post = param.get("postData");
            Object[] args = ((List) argsValue).toArray();
            List<Map<String, Object>> postData = (List<Map<String, Object>>) post;
            // Post data is pushed for every entry, before the blank-key branch, so
            // controller-level and control-level calls both see it.
            srv.postData(postData);
            try {
                if (StringUtils.isBlank(key)) {
                    MethodUtils.invokeMethod(srv, methodName, args);
                    continue;
                }
                // Listeners are registered again before the control is fetched, so the click
                // listener added in registerListener is attached when click is invoked.
                srv.registerListener();
                Object ctl = view.getControl(key);
                // A key with no matching control is skipped without any message.
                if (ctl != null) {
                    MethodUtils.invokeMethod(ctl, methodName, args);
                }
            } catch (Exception e) {
                // A failing call is only logged, and the loop moves on to the next entry.
                LOGGER.error(e);
            }
        }
    }

}
