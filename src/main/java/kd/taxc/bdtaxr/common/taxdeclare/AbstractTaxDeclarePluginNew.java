/*
 * Gives declaration-sheet form plugins shared attachment handling and a push to the risk service
 * after saving. Subclasses name the attachment control and its container. showAttachment refills
 * the control from the stored attachment rows of one main table and sbbid, and saveAttachment
 * writes the control's current files back under the same key, replacing what was stored. Both
 * match rows through filter and default the main table to tcvat_nsrxx. sendRiskCalRealTimeTask is
 * independent of them and passes changed cells to the tctrc RiskService.
 */
package kd.taxc.bdtaxr.common.taxdeclare;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.tctb.helper.LicenseCheckServiceHelper;

/**
 * 申报表表格页（2.0/3.0）插件的公共部分：申报表附件（bdtaxr_declare_attachment：entity 申报主表、sbbid、templatetype、
 * appid、uid、name、url、size、createtime）的显示与保存，保存后向税务风险（tctrc）推送实时风险计算。
 */
public abstract class AbstractTaxDeclarePluginNew extends AbstractFormPlugin {
    private static final String ATTACHMENT = "bdtaxr_declare_attachment";
    private static final String NSRXX = "tcvat_nsrxx";
    /**
     * These columns are copied between the stored rows and the control's file maps in both
     * directions.
     */
    private static final String[] FILE_KEYS = {"uid", "name", "url", "size"};

    /** 附件控件标识 */
    public abstract String getAttachmentFieldName();

    /** 附件区域（容器）标识 */
    public abstract String getAttachmentPanelName();

    protected void showAttachment(String sbbid, String operation, String templateType) {
        showAttachment(NSRXX, sbbid, operation, templateType);
    }

    /** 附件控件显示申报表已存的附件；查看（read）时不可编辑 */
    protected void showAttachment(String mainTable, String sbbid, String operation, String templateType) {
        // The container is made visible before the control is looked up, so it shows even when the
        // control is not found.
        getView().setVisible(Boolean.TRUE, getAttachmentPanelName());
        AttachmentPanel panel = getControl(getAttachmentFieldName());
        if (panel == null) {
            return;
        }
        // Existing entries are removed first so that repeated calls do not stack duplicates in the
        // control.
        for (Map<String, Object> old : panel.getAttachmentData()) {
            panel.remove(old);
        }
        for (DynamicObject row : QueryServiceHelper.query(ATTACHMENT, String.join(",", FILE_KEYS), filter(mainTable, sbbid))) {
            Map<String, Object> file = new HashMap<>(4);
            for (String key : FILE_KEYS) {
                file.put(key, row.get(key));
            }
            panel.add(file);
        }
        // Any operation other than "read", including null, leaves the control editable.
        getView().setEnable(!"read".equals(operation), getAttachmentFieldName());
    }

    protected void saveAttachment(String sbbid, String templateType) {
        saveAttachment(NSRXX, sbbid, templateType, getView().getFormShowParameter().getAppId());
    }

    /** 附件控件中的文件存为申报表的附件（替换原有的） */
    protected void saveAttachment(String mainTable, String sbbid, String templateType, String appId) {
        AttachmentPanel panel = getControl(getAttachmentFieldName());
        if (panel == null) {
            return;
        }
        // Delete then insert: every stored attachment for this entity and sbbid is removed, then
        // each file now in the control becomes a new row. An empty control therefore ends with no
        // attachments stored. The delete and the save are separate calls here.
        DeleteServiceHelper.delete(ATTACHMENT, filter(mainTable, sbbid));
        List<DynamicObject> rows = new ArrayList<>();
        for (Map<String, Object> file : panel.getAttachmentData()) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ATTACHMENT);
            // Each row gets a fresh id, so attachment ids change on every save.
            row.set("id", DB.genLongId(ATTACHMENT));
            row.set("entity", mainTable);
            row.set("sbbid", sbbid);
            row.set("templatetype", templateType);
            row.set("appid", appId);
            for (String key : FILE_KEYS) {
                // Values are stored as strings: a size of 2048 becomes "2048", and a missing key
                // stays null.
                row.set(key, file.get(key) == null ? null : String.valueOf(file.get(key)));
            }
            row.set("createtime", new Date());
            rows.add(row);
        }
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }

    private static QFilter[] filter(String mainTable, String sbbid) {
        // Rows are matched on both main table and sbbid, so the same sbbid under different main
        // tables is kept apart.
        return new QFilter("entity", "=", mainTable).and("sbbid", "=", sbbid).toArray();
    }

    /** 有税务风险（tctrc）许可的组织：保存后把修改的单元格推送给风险服务做实时风险计算 */
    protected void sendRiskCalRealTimeTask(DeclareRequestModel requestModel, Map<String, String> updateMap, Map<String, String> resultMap) {
        Long orgId = requestModel.getOrgId();
        // A null org id ends the call without dispatching anything.
        if (orgId == null || LicenseCheckServiceHelper.check(orgId, null, "tctrc")) {
            return;
        }
        // Sends the updated cells. When there are none it falls back to the whole result map, and
        // when both are null or empty it still dispatches with an empty map. Working on a copy
        // keeps putAll from changing the caller's map.
        Map<String, String> changed = new HashMap<>(updateMap == null ? new HashMap<>() : updateMap);
        if (changed.isEmpty() && resultMap != null) {
            changed.putAll(resultMap);
        }
        DispatchServiceHelper.invokeBizService("taxc", "tctrc", "RiskService", "calRealTimeRisk", requestModel.getTemplateType(),
                requestModel.getSkssqq(), requestModel.getSkssqz(), orgId, String.valueOf(requestModel.getId()), changed);
    }
}
