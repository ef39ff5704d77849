/*
 * Runs platform operations on tax main bodies, organization mappings and parameter applications
 * through one shared path, and answers two lookups: the taxation systems used by organizations'
 * tax main bodies, and tax-code result details grouped by tax code number. Every method returns
 * its data wrapped in a TaxResult.
 */
package kd.taxc.bdtaxr.common.helper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.taxc.bdtaxr.common.constant.AccrualConstant;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.dto.taxCodeCaculate.TaxcodeDetailDto;
import kd.taxc.bdtaxr.common.helper.tctb.orgmapping.TaxcOrgMappingDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcparamapply.TaxcParamApplyDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.ttc.TtcCalculateServiceHelper;

/** 税务基础资料的组合业务：纳税主体、组织映射、参数配置申请的操作；纳税主体的税收制度；税码结果明细 */
public class TaxcCombineBusinessDataServiceHelper {
    public static TaxResult<OperationResult> taxMainOperation(List<Long> ids, String operation, Map<String, String> source) {
        return operate("tctb_tax_main", ids, operation, source);
    }

    public static TaxResult<OperationResult> taxOrgMappingOperation(List<Long> ids, String operation, Map<String, String> source) {
        return operate(TaxcOrgMappingDataServiceHelper.ORG_MAPPING, ids, operation, source);
    }

    public static TaxResult<OperationResult> taxcParamApplyOperation(List<Long> ids, String operation, Map<String, String> source) {
        return operate(TaxcParamApplyDataServiceHelper.PARAM_APPLY, ids, operation, source);
    }

    /** 对单据执行操作，source 作为操作变量（如 sourceType） */
    private static TaxResult<OperationResult> operate(String entity, List<Long> ids, String operation, Map<String, String> source) {
        // No ids means nothing to run: success is returned with null data and no operation is
        // executed.
        if (ids == null || ids.isEmpty()) {
            return TaxResult.success(null);
        }
        OperateOption option = OperateOption.create();
        if (source != null) {
            // Each source entry becomes an operation variable under the same key.
            source.forEach(option::setVariableValue);
        }
        OperationResult result = OperationServiceHelper.executeOperate(operation, entity, ids.toArray(), option);
        // On failure the message comes from the operation result.
        TaxResult<OperationResult> taxResult = result.isSuccess() ? TaxResult.success(result) : TaxResult.fail(result.getMessage());
        // The full operation result is attached in both cases, so a failed TaxResult still carries
        // its OperationResult for inspection.
        taxResult.setData(result);
        return taxResult;
    }

    /** 组织的纳税主体所在的税收制度（空为中国） */
    public static TaxResult<List<Long>> queryTaxcMaintaxationsysIdsByOrgIds(List<Long> orgIds) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("tctb_tax_main", "taxationsys.id as sys",
                new QFilter[]{new QFilter("orgid", "in", orgIds)})) {
            // A tax main body with no taxation system reads as id 0 and is reported as the China
            // system.
            Long sys = row.getLong("sys") == 0L ? AccrualConstant.TAXSYSTEM_CHINA : row.getLong("sys");
            // Duplicates are skipped while keeping first-seen order; for example rows 0, 5, 0 give
            // [China, 5].
            if (!ids.contains(sys)) {
                ids.add(sys);
            }
        }
        return TaxResult.success(ids);
    }

    /** 税码编码 -> 其全部结果明细 */
    public static TaxResult<Map<String, List<TaxcodeDetailDto>>> loadExtentByTaxcCodeNumbersGroupByTaxCode(List<String> numbers) {
        // A LinkedHashMap keeps the order the tax codes were loaded; numbers with no tax code
        // simply have no key.
        Map<String, List<TaxcodeDetailDto>> map = new LinkedHashMap<>();
        for (DynamicObject code : BusinessDataServiceHelper.load(TtcCalculateServiceHelper.TAX_CODE,
                TtcCalculateServiceHelper.TAX_CODE_FIELDS, new QFilter[]{new QFilter("number", "in", numbers)})) {
            // Detail lists are appended, so several codes sharing a number collect under one key.
            map.computeIfAbsent(code.getString("number"), k -> new ArrayList<>()).addAll(TtcCalculateServiceHelper.toDetails(code, null));
        }
        return TaxResult.success(map);
    }
}
