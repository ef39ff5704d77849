/*
 * Gathers operations on model 2.0 declarations: running list operations and logging each success,
 * numbering new bills through the code rule, and reading the version type. It also triggers tax
 * refunds in the VAT app, checks the preconditions for rectify and invalid, and opens the risk
 * view. Most methods take ids or entity names and load or query what they need themselves.
 */
package kd.taxc.bdtaxr.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.taxc.bdtaxr.common.enums.OperateCodeEnum;
import kd.taxc.bdtaxr.common.util.multideclarelist.MultiDeclareUtils;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.bdtaxr.common.vo.ValidDataResultVo;

/** 2.0 申报表（tcvat_nsrxx）：提交/审核等、单据编号、版本类型、退税、更正/作废前检查、风险提示 */
public class DeclareUtils {
    private static final String DECLARE_ENTITY = "tcvat_nsrxx";
    public static final String RISK_VIEW_FORM = "bdtaxr_draft_risk_view";

    /** 列表操作：校验状态后在 entity 上执行，成功的行记操作日志（业务对象为列表实体 entityName） */
    public static ValidDataResultVo submit(List<Object> pks, String operateKey, String entity, boolean batch, String entityName) {
        // MultiDeclareUtils fills this with the ids that failed, so they can be skipped when
        // logging.
        List<Long> errorIds = new ArrayList<>();
        ValidDataResultVo result = MultiDeclareUtils.submit(pks, operateKey, entity, errorIds, batch, entityName);
        // Logging runs when the operation succeeded or when some rows failed. A failure that
        // reports no failed ids writes no logs.
        if (result.getSuccess() || !errorIds.isEmpty()) {
            String operateName = OperateCodeEnum.getByCode(operateKey);
            // Every requested bill is reloaded from entity. Each one not in errorIds gets one log
            // whose tax type is the bill's type and whose business object is entityName.
            for (DynamicObject bill : BusinessDataServiceHelper.load(pks.toArray(), EntityMetadataCache.getDataEntityType(entity))) {
                if (errorIds.contains(bill.getLong("id"))) {
                    continue;
                }
                OperatorDialogUtils.operateDialog(bill.getString("type"), entityName, operateName, String.format(ResManager.loadKDString(
                        "编码为%1$s的申报表%2$s成功。", "MultiDeclareUtils_7", "taxc-bdtaxr-common"), bill.getString("billno"), operateName));
            }
        }
        return result;
    }

    /**
     * Variant that passes the form view through and reports only overall success. It writes no
     * logs here.
     */
    public static boolean submit(IFormView view, List<Object> pks, String operateKey, String entity, boolean batch) {
        return MultiDeclareUtils.submit(view, pks, operateKey, entity, batch);
    }

    /** 新申报表的单据编号（编码规则） */
    public static String getBillNo(String orgId, Date skssqq, Date skssqz, String templateType) {
        // An unsaved object carries the values the code rule may need. orgId must be numeric text,
        // or Long.valueOf throws.
        DynamicObject declare = BusinessDataServiceHelper.newDynamicObject(DECLARE_ENTITY);
        declare.set("org", Long.valueOf(orgId));
        declare.set("skssqq", skssqq);
        declare.set("skssqz", skssqz);
        declare.set("type", templateType);
        return CodeRuleServiceHelper.getNumber(DECLARE_ENTITY, declare, orgId);
    }

    /** 已有申报表的版本类型，没有时为正常申报 zcsb */
    public static String getVersionType(String reportId, String mainTable) {
        // reportId must be numeric text, and mainTable is the entity to query.
        DynamicObject sbb = QueryServiceHelper.queryOne(mainTable, "versiontype", new QFilter[]{new QFilter("id", "=", Long.valueOf(reportId))});
        return sbb != null ? sbb.getString("versiontype") : "zcsb";
    }

    /** 申报表审核等操作后，由增值税应用（tcvat）生成/更新退税申请 */
    public static Object createTaxRefund(DynamicObject[] declares, String operateKey) {
        // Only primary keys are sent. The VAT app's TaxRefundService does the work, and its return
        // value is passed back unchanged.
        List<Object> ids = Arrays.stream(declares).map(DynamicObject::getPkValue).collect(Collectors.toList());
        return DispatchServiceHelper.invokeBizService("taxc", "tcvat", "TaxRefundService", "createTaxRefund", ids, operateKey);
    }

    /** 更正（rectify）需申报成功；作废（invalid）另需未缴款或无需缴款。不符时返回提示 */
    public static String checkGzZfInfo(String operateKey, Object pk) {
        DynamicObject declare = BusinessDataServiceHelper.loadSingle(pk, DECLARE_ENTITY);
        boolean invalid = "invalid".equals(operateKey);
        // The status check comes first, so an undeclared bill gets the status message even when
        // its payment status would also block it.
        if (!"declared".equals(declare.getString("declarestatus"))) {
            return invalid ? ResManager.loadKDString("只有“申报成功”的数据，才能作废申报", "DeclareListInvalidOp_4", "taxc-bdtaxr")
                    : ResManager.loadKDString("只有“申报成功”的数据，才能更正申报", "DeclareListRectifyOp_3", "taxc-bdtaxr");
        }
        String paystatus = declare.getString("paystatus");
        // Payment status matters only for invalid. A declared bill with any payment status other
        // than unpaid or nopay is refused for invalid but allowed for rectify.
        if (invalid && !"unpaid".equals(paystatus) && !"nopay".equals(paystatus)) {
            return ResManager.loadKDString("只有“未缴款”或“无需缴款”的数据，才能作废申报", "DeclareListInvalidOp_5", "taxc-bdtaxr");
        }
        return null;
    }

    /** 打开风险提示页面：风险事项按申报表 id 与所在表（列表实体）查询 */
    public static void showRiskDialog(String sbbid, IFormView view) {
        Map<String, Object> params = new HashMap<>(4);
        params.put("draftid", sbbid);
        // When the page was opened from a list, the table is that list's bill form; otherwise it
        // is tcvat_nsrxx.
        params.put("drafttable", view.getFormShowParameter() instanceof ListShowParameter
                ? ((ListShowParameter) view.getFormShowParameter()).getBillFormId() : DECLARE_ENTITY);
        PageShowCommon.showForm(ShowType.Modal, RISK_VIEW_FORM, view, params, null);
    }
}
