/*
 * Runs status-gated operations on declaration bills. operateCondition decides per bill whether an
 * operation may run, and conditionMessage explains a refusal. The list submit loads the bills,
 * executes the operation on the allowed ones through the platform operation service, and folds the
 * refusals into one OperationResult. The view submit wraps that for a page: it calls
 * OperatorDialogUtils.operateDialog for each bill not listed as failed, then shows a success or
 * first-error notification. The errorIds list links the two, since the inner call fills it and the
 * outer one reads it.
 */
package kd.taxc.bdtaxr.common.util.multideclarelist;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.taxc.bdtaxr.common.enums.OperateCodeEnum;
import kd.taxc.bdtaxr.common.util.OperatorDialogUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.vo.ValidDataResultVo;

/**
 * 申报表/底稿的提交、撤销、审核、反审核：按单据状态校验后在申报主表（billEntity）上执行操作。
 * 提交需暂存（A），撤销、审核需已提交（B），反审核需已审核（C）且未提交税局申报、非税局下载、未生成计提单。
 */
public class MultiDeclareUtils {
    /**
     * Declare statuses that count as already sent. Any of them blocks unaudit.
     */
    private static final List<String> DECLARED = Arrays.asList("declared", "declaring", "submitted", "importing");

    public static boolean operateCondition(String billEntity, String billstatus, String operateKey, DynamicObject obj) {
        // Unknown operation keys are not gated and always pass. A null operateKey throws in the
        // switch.
        switch (operateKey) {
            case "submit":
                return "A".equals(billstatus);
            case "unsubmit":
            case "audit":
                return "B".equals(billstatus);
            case "unaudit":
                // Unaudit passes only with status C, datatype other than 3 and a declare status
                // outside DECLARED. On tpo_declare_main_tsd only, generatebusinessdoc must also be
                // false; other entities never read that flag.
                return "C".equals(billstatus) && !"3".equals(obj.getString("datatype"))
                        && !DECLARED.contains(obj.getString("declarestatus"))
                        && !("tpo_declare_main_tsd".equals(billEntity) && obj.getBoolean("generatebusinessdoc"));
            default:
                return true;
        }
    }

    /** 不满足操作条件时的提示 */
    public static String conditionMessage(String operateKey, DynamicObject obj) {
        DynamicObject org = obj.getDynamicObject("org");
        String name = org == null ? "" : org.getString("name");
        String period = DateUtils.format(obj.getDate("skssqq"), "yyyy-MM");
        String billstatus = obj.getString("billstatus");
        String msg;
        // Rules are tested in a fixed order and the first match picks the message, e.g. a C bill
        // with status declared gets the declared message. Any key not matched, including submit on
        // a non-A bill or audit on a C bill, falls to the last message.
        if ("unaudit".equals(operateKey) && DECLARED.contains(obj.getString("declarestatus"))) {
            msg = ResManager.loadKDString("“%1$s”组织“%2$s”属期申报表已提交申报，不能反审核。", "MultiDeclareUtils_9", "taxc-bdtaxr-common");
        } else if ("unaudit".equals(operateKey) && !"C".equals(billstatus)) {
            msg = ResManager.loadKDString("“%1$s”组织“%2$s”属期请先提交审核。", "MultiDeclareUtils_10", "taxc-bdtaxr-common");
        } else if ("unaudit".equals(operateKey) && "3".equals(obj.getString("datatype"))) {
            msg = ResManager.loadKDString("“%1$s”组织“%2$s”属期：税局下载的申报表不允许反审核。", "MultiDeclareUtils_11", "taxc-bdtaxr-common");
        } else if ("unaudit".equals(operateKey)) {
            msg = ResManager.loadKDString("“%1$s”组织“%2$s”属期:单据已生成计提单不能反审核。", "MultiDeclareUtils_14", "taxc-bdtaxr-common");
        } else if ("audit".equals(operateKey) && "A".equals(billstatus)) {
            msg = ResManager.loadKDString("“%1$s”组织“%2$s”属期:单据状态必须为已提交才能审核。", "MultiDeclareUtils_12", "taxc-bdtaxr-common");
        } else if ("unsubmit".equals(operateKey)) {
            msg = ResManager.loadKDString("“%1$s”组织“%2$s”属期:单据状态必须为已提交才能撤销。", "MultiDeclareUtils_13", "taxc-bdtaxr-common");
        } else {
            msg = ResManager.loadKDString("“%1$s”组织“%2$s”属期申报表已提交审批，请勿重复操作。", "MultiDeclareUtils_8", "taxc-bdtaxr-common");
        }
        // The org name (empty when there is no org) and the period start as yyyy-MM fill the two
        // placeholders.
        return String.format(msg, name, period);
    }

    /** 在 billEntity 上执行操作 */
    public static OperationResult submit(List<Object> pks, String operateKey, String billEntity, String entityName) {
        // All pks go in one call with default options, so per-bill failures come back in the same
        // result.
        return OperationServiceHelper.executeOperate(operateKey, billEntity, pks.toArray(), OperateOption.create());
    }

    /**
     * 校验状态后执行符合条件的行；失败的 id 放入 errorIds。有失败时 data 为操作结果，其中每个失败行一条错误（状态不符的为提示）。
     */
    public static ValidDataResultVo submit(List<Object> pks, String operateKey, String billEntity, List<Long> errorIds, boolean batch,
            String entityName) {
        // Bills are read back from storage so the status check uses stored values, not the
        // caller's objects.
        DynamicObject[] bills = BusinessDataServiceHelper.load(pks.toArray(), EntityMetadataCache.getDataEntityType(billEntity));
        List<OperateErrorInfo> refused = new ArrayList<>();
        List<Object> allowed = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            if (operateCondition(billEntity, bill.getString("billstatus"), operateKey, bill)) {
                allowed.add(bill.getPkValue());
            } else {
                // Each refused bill becomes an error-level validation entry keyed by its pk, so it
                // merges with the platform's errors below.
                refused.add(new ValidationErrorInfo("", bill.getPkValue(), 0, 0, operateKey, "",
                        conditionMessage(operateKey, bill), ErrorLevel.Error));
            }
        }
        // When no bill passes, a new OperationResult collects the refusals and the platform is not
        // called.
        OperationResult result = allowed.isEmpty() ? new OperationResult() : submit(allowed, operateKey, billEntity, entityName);
        // Success needs both a successful platform result and no refusals. For example, three
        // bills with one refused and two executed still fail.
        if (result.isSuccess() && refused.isEmpty()) {
            return ValidDataResultVo.success();
        }
        refused.forEach(result::addErrorInfo);
        // Set false so that a run whose only problems are refusals is reported as failed.
        result.setSuccess(false);
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            // Each pk goes through its string form into Long, so a non-numeric pk throws here.
            errorIds.add(Long.valueOf(String.valueOf(info.getPkValue())));
        }
        // The failure message is the first error; the whole result, with every entry, travels as
        // data.
        ValidDataResultVo vo = ValidDataResultVo.fail(firstError(result));
        vo.setData(result);
        return vo;
    }

    /** 页面上的提交等：提示结果并记操作日志，成功返回 true */
    public static boolean submit(IFormView view, List<Object> pks, String operateKey, String billEntity, boolean batch) {
        List<Long> errorIds = new ArrayList<>();
        ValidDataResultVo result = submit(pks, operateKey, billEntity, errorIds, batch, billEntity);
        String operateName = OperateCodeEnum.getByCode(operateKey);
        // Bills are loaded again after the operation. Every bill not in errorIds gets its own
        // operateDialog call, so a partly failed batch still records its successes.
        for (DynamicObject bill : BusinessDataServiceHelper.load(pks.toArray(), EntityMetadataCache.getDataEntityType(billEntity))) {
            if ((!result.getSuccess() && result.getData() == null)
                    || errorIds.contains(Long.valueOf(String.valueOf(bill.getPkValue())))) {
                continue;
            }
            OperatorDialogUtils.operateDialog(templateType(bill), billEntity, operateName, String.format(ResManager.loadKDString(
                    "编码为%1$s的申报表%2$s成功。", "MultiDeclareUtils_7", "taxc-bdtaxr-common"), bill.getString("billno"), operateName));
        }
        if (!result.getSuccess()) {
            // Only the first error is shown, even when several bills failed.
            view.showErrorNotification(result.getData() == null ? result.getMessage() : firstError((OperationResult) result.getData()));
            return false;
        }
        view.showSuccessNotification(String.format(ResManager.loadKDString("%s成功。", "MultiDeclareUtils_16", "taxc-bdtaxr-common"), operateName));
        return true;
    }

    private static String firstError(OperationResult result) {
        // Falls back to the result's own message when it holds no error entries.
        List<IOperateInfo> errors = result.getAllErrorOrValidateInfo();
        return errors.isEmpty() ? result.getMessage() : errors.get(0).getMessage();
    }

    /** 申报类型：模板类型（templatetype 引用的编码）或 type 字段 */
    public static String templateType(DynamicObject bill) {
        // When templatetype is not a referenced object (for instance it is absent), the bill's
        // type field is used instead.
        Object type = bill.get("templatetype");
        return type instanceof DynamicObject ? ((DynamicObject) type).getString("number") : bill.getString("type");
    }
}
