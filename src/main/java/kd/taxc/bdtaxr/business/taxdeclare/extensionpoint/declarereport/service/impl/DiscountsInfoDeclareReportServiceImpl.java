/*
 * Declaration report hooks for the model MultiTableEnum.TSD001. The class finds a declaration id
 * by org, template type and period, and reads the model id from MODEL_MAP. It issues bill numbers
 * from the code rule of "rdesd_yhmxb_query_list". The account set type is used both in the main
 * query filter and in the unique key, so two declarations that differ only in account set stay
 * distinct.
 */
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereport.service.impl;

import java.util.Date;
import java.util.Map;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.taxdeclare.extensionpoint.declarereport.service.DeclareReportService;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class DiscountsInfoDeclareReportServiceImpl implements DeclareReportService {

    @Override
    public Long getSbbId(Map<String, String> params) {
        // A missing or non-numeric "orgid" makes Long.valueOf throw before any query runs.
        Long orgId = Long.valueOf(params.get("orgid"));
        Date skssq = DateUtils.stringToDate(params.get("skssqq"));
        Date skssz = DateUtils.stringToDate(params.get("skssqz"));
        QFilter defaultQfilter = new QFilter("org", "=", orgId).and("templatetype", "=", params.get("templatetype"))
                .and("skssqq", "=", skssq).and("skssqz", "=", skssz);
        // Returns null when the model is unknown or no row matches org, template type and both
        // period bounds.
        MultiTableEnum modelNumber = MultiTableEnum.getMultiTableByModelNumber(getModelNumber());
        if (modelNumber != null) {
            DynamicObject dynamicObject = QueryServiceHelper.queryOne(modelNumber.getDeclareMainTable(), "id",
                    new QFilter[]{defaultQfilter});
            if (dynamicObject != null) {
                return dynamicObject.getLong("id");
            }
        }
        return null;
    }

    @Override
    public Long getModleId() {
        Map<String, String> modelMap = MultiTableEnum.MODEL_MAP;
        // The first MODEL_MAP key whose value equals the model number, ignoring case, is parsed as
        // the id. 0L is returned when none matches.
        for (Map.Entry<String, String> entry : modelMap.entrySet()) {
            if (getModelNumber().equalsIgnoreCase(entry.getValue())) {
                return Long.valueOf(entry.getKey());
            }
        }
        return 0L;
    }

    private String getModelNumber() {
        return MultiTableEnum.TSD001.getModel();
    }

    @Override
    public String getBillNumber(Date startDate, Date endDate, String orgId, Map<String, String> businessParams) {
        ICodeRuleService codeRuleService = ServiceFactory.getService(ICodeRuleService.class);
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("rdesd_yhmxb_query_list");
        dynamicObject.set("org", orgId);
        dynamicObject.set("skssqq", startDate);
        dynamicObject.set("skssqz", endDate);
        // The first number is only read, not reserved. If a bill already uses it, getNumber
        // consumes it and the next one is read, with no further collision check.
        String number = codeRuleService.readNumber("rdesd_yhmxb_query_list", dynamicObject, null);
        boolean exists = QueryServiceHelper.exists("rdesd_yhmxb_query_list", new QFilter[]{new QFilter("billno", "=", number)});
        if (exists) {
            codeRuleService.getNumber("rdesd_yhmxb_query_list", dynamicObject, null);
            number = codeRuleService.readNumber("rdesd_yhmxb_query_list", dynamicObject, null);
        }
        return number;
    }

    @Override
    public QFilter getDeclareMainQueryExtendFilter(Map<String, Object> extendParams) {
        if (extendParams == null) {
            return null;
        }
        // A missing accountsettype is not skipped: the filter is still built and compares against
        // an empty string. Only a null map gives no filter.
        String accountsettype =
                extendParams.get("accountsettype") == null ? "" : (String) extendParams.get("accountsettype");
        return new QFilter("accountsettype", "=", accountsettype);
    }

    /**
     * 创建申报表的唯一键值
     * @param mainTableMap
     * @return
     */
	@Override
	public String getUniKey(Map<String, String> mainTableMap) {
		// 组织、期间、账套、申报类型
    	String orgId = mainTableMap.get("org");
        // Example: org "100", period values "a" and "b", account set "Z" and template type "T"
        // give "100_a_b_Z_T". Missing values appear as "null".
        String skssq = mainTableMap.get("skssqq");
        String skssz = mainTableMap.get("skssqz");
        String zt = mainTableMap.get("accountsettype");
        return String.format("%s_%s_%s_%s_%s", orgId,skssq,skssz,zt,mainTableMap.get("templatetype"));
	}
}
