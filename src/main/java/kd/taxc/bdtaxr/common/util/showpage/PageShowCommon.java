/*
 * Opens platform pages from a form view: a dynamic form, a bill list or a single bill. Each public
 * method builds its own show parameter. It then passes it to one shared step that sets the show
 * type, attaches custom parameters when given and asks the view to show the page.
 */
package kd.taxc.bdtaxr.common.util.showpage;

import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;

/** 打开页面：动态表单（有插件时关闭回调给插件，actionId 为表单编码）、单据列表、单据 */
public class PageShowCommon {
    public static void showForm(ShowType showType, String formId, IFormView view, Map<String, Object> customParams, IFormPlugin plugin) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        if (plugin != null) {
            // Without a plugin no close callback is set; with one, the form id doubles as the
            // callback action id, so the plugin tells callbacks apart by form.
            parameter.setCloseCallBack(new CloseCallBack(plugin, formId));
        }
        show(parameter, showType, view, customParams);
    }

    public static void showBillList(ShowType showType, String billFormId, IFormView view, Map<String, Object> customParams) {
        // A null caption keeps the list's default caption.
        showBillList(showType, billFormId, view, customParams, null);
    }

    public static void showBillList(ShowType showType, String billFormId, IFormView view, Map<String, Object> customParams, String caption) {
        ListShowParameter parameter = ShowFormHelper.createShowListForm(billFormId, false);
        if (caption != null) {
            parameter.setCaption(caption);
        }
        show(parameter, showType, view, customParams);
    }

    public static void showBill(ShowType showType, String formId, Long pkId, IFormView view, Map<String, Object> customParams,
            BillOperationStatus status) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(pkId);
        // The status is passed to the platform unchanged and decides how the bill is opened.
        parameter.setBillStatus(status);
        show(parameter, showType, view, customParams);
    }

    private static void show(FormShowParameter parameter, ShowType showType, IFormView view, Map<String, Object> customParams) {
        parameter.getOpenStyle().setShowType(showType);
        // A null map leaves the parameter's own custom parameters in place instead of replacing
        // them.
        if (customParams != null) {
            parameter.setCustomParams(customParams);
        }
        view.showForm(parameter);
    }
}
