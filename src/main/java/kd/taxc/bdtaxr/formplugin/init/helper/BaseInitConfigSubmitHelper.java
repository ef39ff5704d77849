/*
 * Runs a business operation (submit, unsubmit or audit) over three kinds of bill tied to a set of
 * organisations: tax main records, organisation mappings and parameter applications. Each kind has
 * a query method that turns organisation ids into bill ids. Each kind also has a private operate
 * method that sends those ids, the operation name and the shared source map to
 * TaxcCombineBusinessDataServiceHelper. The batch methods chain the three kinds in a fixed order
 * and stop at the first unsuccessful result. The public per-kind wrappers only fix the operation
 * name.
 */
package kd.taxc.bdtaxr.formplugin.init.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.util.CollectionUtils;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.TaxcCombineBusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.orgmapping.TaxcOrgMappingDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcparamapply.TaxcParamApplyDataServiceHelper;

public class BaseInitConfigSubmitHelper {
	/**
	 * One map object is passed by reference with every operation call; it is filled once in the
	 * static block and not changed elsewhere in this class, so all instances share it.
	 */
	private static final Map<String, String> OPERATION_SOURCE = new HashMap<>();

	static {
		// This "sourceType" entry is the map's only content.
		OPERATION_SOURCE.put("sourceType", "tam");
	}

	/**
	 * These names are passed through unchanged as the operation argument;
	 * batchOperateSubBillsByOrgs also forwards any other string as given.
	 */
	public static final String SUBMIT = "submit";
	public static final String UNSUBMIT = "unsubmit";
	public static final String AUDIT = "audit";

	/**
	 * 根据所选组织，批量执行所属子单据业务操作
	 * 
	 * @param selectedOrgIds 所选组织id
	 * @param operate        操作
	 * @return 首个失败的结果，全部成功时为最后一步的结果
	 */
	public TaxResult<OperationResult> batchOperateSubBillsByOrgs(List<Long> selectedOrgIds, String operate) {
		// 所属主档
		TaxResult<OperationResult> result = operateTaxMain(queryTaxMainIdsByOrg(selectedOrgIds), operate);
		// 组织映射
		if (result.isSuccess()) result = operateOrgMapping(queryOrgMappingIdsByOrg(selectedOrgIds), operate);
		// 申报级次
		if (result.isSuccess()) result = operateParamApply(queryApplyFormIdsByOrg(selectedOrgIds), operate);
		// The later queries sit inside the success checks, so the mapping and application lookups
		// run only when the step before succeeded; e.g. if the tax main step fails, that failed
		// result is returned and neither later query nor operation runs.
		return result;
	}

	/**
	 * 根据所选组织，批量执行所属子单据业务操作
	 * 
	 * @param selectedOrgIds 所选组织id
	 * @return 首个失败的结果，全部成功时为最后一步的结果
	 */
	public TaxResult<OperationResult> batchUnSubmitSubBillsByOrgs(List<Long> selectedOrgIds) {
		// 所属主档
		TaxResult<OperationResult> result = unSubmitTaxMain(queryTaxMainIdsByOrg(selectedOrgIds));
		// 组织映射
		if (result.isSuccess()) result = unSubmitOrgMapping(queryOrgMappingIdsByOrg(selectedOrgIds));
		// 申报级次
		if (result.isSuccess()) result = unSubmitParamApply(queryApplyFormIdsByOrg(selectedOrgIds));
		// Same order and short-circuit as batchOperateSubBillsByOrgs, with the operation fixed to
		// UNSUBMIT.
		return result;
	}

	/**
	 * 根据所选组织，批量执行所属子单据业务操作
	 * 
	 * @param selectedOrgIds 所选组织id
	 * @return 首个失败的结果，全部成功时为最后一步的结果
	 */
	public TaxResult<OperationResult> batchAuditSubBillsByOrgs(List<Long> selectedOrgIds) {
		// 所属主档
		TaxResult<OperationResult> result = auditTaxMain(queryTaxMainIdsByOrg(selectedOrgIds));
		// 组织映射
		if (result.isSuccess()) result = auditOrgMapping(queryOrgMappingIdsByOrg(selectedOrgIds));
		// 申报级次
		if (result.isSuccess()) result = auditParamApply(queryApplyFormIdsByOrg(selectedOrgIds));
		// Same order and short-circuit again, with the operation fixed to AUDIT.
		return result;
	}

	public TaxResult<OperationResult> submitTaxMain(List<Long> ids) {
		return operateTaxMain(ids, SUBMIT);
	}

	public TaxResult<OperationResult> unSubmitTaxMain(List<Long> ids) {
		return operateTaxMain(ids, UNSUBMIT);
	}

	public TaxResult<OperationResult> auditTaxMain(List<Long> ids) {
		return operateTaxMain(ids, AUDIT);
	}

	public TaxResult<OperationResult> submitOrgMapping(List<Long> ids) {
		return operateOrgMapping(ids, SUBMIT);
	}

	public TaxResult<OperationResult> unSubmitOrgMapping(List<Long> ids) {
		return operateOrgMapping(ids, UNSUBMIT);
	}

	public TaxResult<OperationResult> auditOrgMapping(List<Long> ids) {
		return operateOrgMapping(ids, AUDIT);
	}

	public TaxResult<OperationResult> submitParamApply(List<Long> ids) {
		return operateParamApply(ids, SUBMIT);
	}

	public TaxResult<OperationResult> unSubmitParamApply(List<Long> ids) {
		return operateParamApply(ids, UNSUBMIT);
	}

	public TaxResult<OperationResult> auditParamApply(List<Long> ids) {
		return operateParamApply(ids, AUDIT);
	}

	/**
	 * Each operate method passes OPERATION_SOURCE, so every call made through this class carries
	 * the same source map.
	 */
	private TaxResult<OperationResult> operateTaxMain(List<Long> ids, String operation) {
		return TaxcCombineBusinessDataServiceHelper.taxMainOperation(ids, operation, OPERATION_SOURCE);
	}

	private TaxResult<OperationResult> operateOrgMapping(List<Long> ids, String operation) {
		return TaxcCombineBusinessDataServiceHelper.taxOrgMappingOperation(ids, operation, OPERATION_SOURCE);
	}

	private TaxResult<OperationResult> operateParamApply(List<Long> ids, String operation) {
		return TaxcCombineBusinessDataServiceHelper.taxcParamApplyOperation(ids, operation, OPERATION_SOURCE);
	}

	public List<Long> queryTaxMainIdsByOrg(List<Long> selectedOrgIds) {

		TaxResult<List<DynamicObject>> result = TaxcMainDataServiceHelper
				.queryTaxcMainByOrgIdsWithNoStatus(selectedOrgIds, null);
		// A failed lookup is not reported to the caller; it becomes an empty id list.
		return getIdsByTaxResult(result);
	}

	public List<Long> queryOrgMappingIdsByOrg(List<Long> selectedOrgIds) {
		TaxResult<List<DynamicObject>> result = TaxcOrgMappingDataServiceHelper.getOrgMappingByOrgIds(selectedOrgIds);
		return getIdsByTaxResult(result);
	}

	public List<Long> queryApplyFormIdsByOrg(List<Long> selectedOrgIds) {
		TaxResult<List<DynamicObject>> result = TaxcParamApplyDataServiceHelper
				.getTaxcParamApplyByOrgIds(selectedOrgIds);
		return getIdsByTaxResult(result);
	}

	/**
	 * Maps a query result to its rows' "id" values in row order. An unsuccessful result, or data
	 * that CollectionUtils.isEmpty reports as empty, gives a new empty list instead. Callers
	 * therefore cannot tell a failed query from one with no matching bills, and the operation step
	 * then receives an empty id list.
	 */
	private List<Long> getIdsByTaxResult(TaxResult<List<DynamicObject>> result) {
		if (result.isSuccess() && !CollectionUtils.isEmpty(result.getData())) {
			return result.getData().stream().map(d -> d.getLong("id")).collect(Collectors.toList());
		} else {
			return new ArrayList<>();
		}
	}

}
