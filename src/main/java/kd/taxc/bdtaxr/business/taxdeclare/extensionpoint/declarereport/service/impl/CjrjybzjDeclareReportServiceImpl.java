/*
 * Declaration report hooks for the model MultiTableEnum.TSCOO1. The class finds an existing
 * declaration id by org, template type and tax period, and resolves the model id from MODEL_MAP.
 * It also issues bill numbers from the code rule of "totf_jybz_declare_query", adds an optional
 * tax-authority filter and builds a unique key. getSbbId and getModleId both go through
 * getModelNumber, so changing that one value retargets both lookups.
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

public class CjrjybzjDeclareReportServiceImpl implements DeclareReportService {
    private static final String TOTF_DECLARE = "totf_jybz_declare_query";

    @Override
    public Long getSbbId(Map<String, String> params) {
        // Long.valueOf throws NumberFormatException when "orgid" is missing or not numeric.
        Long orgId = Long.valueOf(params.get("orgid"));
        // 所属期起 所属期止
        Date skssq = DateUtils.stringToDate(params.get("skssqq"));
        Date skssz = DateUtils.stringToDate(params.get("skssqz"));
        QFilter defaultQfilter = new QFilter("org", "=", orgId).and("templatetype", "=", params.get("templatetype"))
                .and("skssqq", "=", skssq).and("skssqz", "=", skssz);
        // Returns null, rather than throwing, when the model is not found or no row matches all
        // four conditions.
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
        // Returns the first key whose value matches case-insensitively, parsed as a long, so keys
        // must be numeric strings. 0 means no entry matched.
        for (Map.Entry<String, String> entry : modelMap.entrySet()) {
            if (getModelNumber().equalsIgnoreCase(entry.getValue())) {
                return Long.valueOf(entry.getKey());
            }
        }
        return 0l;
    }

    private String getModelNumber() {
        return MultiTableEnum.TSCOO1.getModel();
    }

    @Override
    public String getBillNumber(Date startDate, Date endDate, String orgId, Map<String, String> businessParams) {
        ICodeRuleService codeRuleService = ServiceFactory.getService(ICodeRuleService.class);
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(TOTF_DECLARE);
        dynamicObject.set("org", orgId);
        dynamicObject.set("skssqq", startDate);
        dynamicObject.set("skssqz", endDate);
        // readNumber only previews the next number without taking it. When that billno already
        // exists, getNumber consumes it. The number read afterwards is returned without a second
        // existence check.
        String number = codeRuleService.readNumber(TOTF_DECLARE, dynamicObject, null);
        boolean exists = QueryServiceHelper.exists(TOTF_DECLARE, new QFilter[]{new QFilter("billno", "=", number)});
        if (exists) {
            // 编号已被占用：消耗该编号后重新读取
            codeRuleService.getNumber(TOTF_DECLARE, dynamicObject, null);
            number = codeRuleService.readNumber(TOTF_DECLARE, dynamicObject, null);
        }
        return number;
    }

    @Override
    public QFilter getDeclareMainQueryExtendFilter(Map<String, Object> extendParams) {
        if (extendParams == null) {
            return null;
        }
        // A missing or empty taxauthority gives no extra filter. Otherwise the value must parse as
        // a long, for example "1001" filters taxauthority = 1001L. A non-String value fails the
        // cast.
        String taxauthority = extendParams.get("taxauthority") == null ? "" : (String) extendParams.get("taxauthority");

        if (taxauthority.equals("")) {
            return null;
        }

        return new QFilter("taxauthority", "=", Long.valueOf(taxauthority));
    }
    /**
     * 创建申报表的唯一键值
     * 
     * @param mainTableMap
     * @return
     */
    @Override
    public String getUniKey(Map<String, String> mainTableMap) {
    	// 组织、期间、申报类型
    	String orgId = mainTableMap.get("org");
        // Example: org "100", period values "a" and "b", and template type "T" give "100_a_b_T". A
        // missing entry shows up as "null" in the key.
        String skssq = mainTableMap.get("skssqq");
        String skssz = mainTableMap.get("skssqz");
        return String.format("%s_%s_%s_%s", orgId,skssq,skssz,mainTableMap.get("templatetype"));
    }
}
