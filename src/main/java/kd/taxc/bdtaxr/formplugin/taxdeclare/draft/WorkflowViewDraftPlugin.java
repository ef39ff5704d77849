/*
 * After a workflow-view bill loads its data, replaces the page in place with the draft page for
 * the bill's template type. It passes along org id, template type, the tax period as yyyy-MM-dd
 * strings, a draft purpose and, for some source forms, a scene. The source form is read from the
 * incoming "formkey" custom parameter.
 */
package kd.taxc.bdtaxr.formplugin.taxdeclare.draft;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.taxc.bdtaxr.common.enums.TemplateEnum;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * @Description 查看底稿 跳转
 */
public class WorkflowViewDraftPlugin extends AbstractBillPlugIn {
    @Override
    public void afterLoadData(EventObject e) {
        Map<String, Object> customParams1 = getView().getFormShowParameter().getCustomParams();
        // A fresh map is sent to the draft page. The incoming parameters (customParams1) are only
        // read for "formkey".
        Map<String, Object> customParams = new HashMap<>(4);
        DynamicObject org1 = (DynamicObject) getModel().getValue("org");
        customParams.put("orgid", org1.getString("id"));
        String templatetype = (String) getModel().getValue("templatetype");
        customParams.put("templatetype", templatetype);
        Date skssqq;
        Date skssqz;
        // These two source forms keep their period in skssqq/skssqz and use purpose "sjjt". Every
        // other form key reads startdate/enddate and uses "nssb".
        if ("tcvat_sjjt_draft_query".equals(customParams1.get("formkey"))
                || "tccit_sjjt_list".equals(customParams1.get("formkey"))) {
            skssqq = (Date) getModel().getValue("skssqq");
            skssqz = (Date) getModel().getValue("skssqz");
            customParams.put("draftpurpose", "sjjt");
            if ("tccit_sjjt_list".equals(customParams1.get("formkey"))
                    || "tcvat_sjjt_draft_query".equals(customParams1.get("formkey"))){
                customParams.put("scene", "workflowview");
            }
        } else {
            skssqq = (Date) getModel().getValue("startdate");
            skssqz = (Date) getModel().getValue("enddate");
            customParams.put("draftpurpose", "nssb");
            // In the "nssb" branch, only these three form keys get the "workflowview" scene. Other
            // form keys send no scene.
            if ("tcvat_query_ybnsr".equals(customParams1.get("formkey"))
                    || ("tccit_seasonal_dg_bill".equals(customParams1.get("formkey")))
                    || "tccit_year_dg_bill".equals(customParams1.get("formkey"))) {
                customParams.put("scene", "workflowview");
            }
        }
        customParams.put("skssqq", DateUtils.format(skssqq, "yyyy-MM-dd"));
        customParams.put("skssqz", DateUtils.format(skssqz, "yyyy-MM-dd"));

        FormShowParameter param = new FormShowParameter();
        // The target page id comes from the template type. InCurrentForm shows the draft page
        // inside this form instead of in a new window.
        param.setFormId(TemplateEnum.getEnumByDraftType(templatetype).getDraftPage());
        param.setCaption(ResManager.loadKDString("底稿数据", "WorkflowViewDraftPlugin_0", "taxc-bdtaxr", new Object[0]));
        param.setCustomParams(customParams);
        param.getOpenStyle().setShowType(ShowType.InCurrentForm);
        getView().showForm(param);
    }
}
