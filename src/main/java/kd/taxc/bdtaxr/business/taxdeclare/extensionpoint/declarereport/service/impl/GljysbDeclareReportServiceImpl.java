/*
 * Finds the id of an existing declaration record, resolves the model id, draws bill numbers and
 * builds a uniqueness key for one declare-report model. getSbbId and getModleId both depend on the
 * fixed model number from getModelNumber. That number selects the MultiTableEnum entry whose
 * declare main table is queried. getBillNumber works separately against the
 * ictm_declare_query_list entity through the platform code-rule service.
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

public class GljysbDeclareReportServiceImpl implements DeclareReportService {

    /**
     * Entity that serves both as the code-rule target and as the table checked for a billno that
     * is already used.
     */
    private static final String ICTM_DECLARE_QUERY_LIST = "ictm_declare_query_list";
    private static final Long GYXJZ_ID = 1544973716101142528L;
    private static final Long ZGYJJF_ID = 1544973716981946369L;

    /**
     * Returns the id of the main-table row whose org, templatetype and both period bounds equal
     * the params. It returns null when the model has no enum entry or no row matches. The orgid
     * value must parse as a long, or Long.valueOf throws NumberFormatException.
     */
    @Override
    public Long getSbbId(Map<String, String> params) {
        Long orgId = Long.valueOf(params.get("orgid"));
        Date skssq = DateUtils.stringToDate(params.get("skssqq"));
        Date skssz = DateUtils.stringToDate(params.get("skssqz"));
        QFilter defaultQfilter = new QFilter("org", "=", orgId)
                .and("templatetype", "=", params.get("templatetype"))
                .and("skssqq", "=", skssq)
                .and("skssqz", "=", skssz);
        MultiTableEnum modelNumber = MultiTableEnum.getMultiTableByModelNumber(getModelNumber());
        if (modelNumber != null) {
            DynamicObject dynamicObject = QueryServiceHelper.queryOne(modelNumber.getDeclareMainTable(), "id", new QFilter[]{defaultQfilter});
            if (dynamicObject != null) {
                return dynamicObject.getLong("id");
            }
        }
        return null;
    }

    /**
     * Returns the key of the first MODEL_MAP entry whose value equals the model number (ignoring
     * case), parsed as a long. It returns 0 when no entry matches.
     */
    @Override
    public Long getModleId() {
        Map<String, String> modelMap = MultiTableEnum.MODEL_MAP;
        for (Map.Entry<String, String> entry : modelMap.entrySet()) {
            if (getModelNumber().equalsIgnoreCase(entry.getValue())) {
                return Long.valueOf(entry.getKey());
            }
        }
        return 0L;
    }


    private String getModelNumber() {
        return "TSC001";
    }

    /**
     * Previews the next number for the org and period. If that billno already exists, getNumber is
     * called once and the number is read again. The second value is returned without another
     * existence check.
     */
    @Override
    public String getBillNumber(Date startDate, Date endDate, String orgId, Map<String, String> businessParams) {
        ICodeRuleService codeRuleService = (ICodeRuleService) ServiceFactory.getService(ICodeRuleService.class);
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(ICTM_DECLARE_QUERY_LIST);
        dynamicObject.set("org", orgId);
        dynamicObject.set("skssqq", startDate);
        dynamicObject.set("skssqz", endDate);
        String number = codeRuleService.readNumber(ICTM_DECLARE_QUERY_LIST, dynamicObject, null);
        boolean exists = QueryServiceHelper.exists(ICTM_DECLARE_QUERY_LIST,
                new QFilter[]{new QFilter("billno", "=", number)});
        if (exists) {
            codeRuleService.getNumber(ICTM_DECLARE_QUERY_LIST, dynamicObject, null);
            number = codeRuleService.readNumber(ICTM_DECLARE_QUERY_LIST, dynamicObject, null);
        }
        return number;
    }
    /**
     * Returns the interface's default formula parameters unchanged.
     */
    @Override
    public Map<String, String> getFormmulaParams() {
        Map<String, String> formmulaParams = DeclareReportService.super.getFormmulaParams();
        return formmulaParams;
    }

    /**
     * Null adds no extra conditions to the main query.
     */
    @Override
    public QFilter getDeclareMainQueryExtendFilter(Map<String, Object> extendParams) {
        return null;
    }

    /**
     * Joins six values with underscores, and a missing value prints as null. For example, org 100,
     * taxsystem 5, no accountsettype and templatetype T give 100_5_start_end_null_T, with the
     * period strings in the start and end places.
     */
    @Override
    public String getUniKey(Map<String, String> mainTableMap) {
        String orgId = mainTableMap.get("org");
        String taxsystem = mainTableMap.get("taxsystem");
        String skssq = mainTableMap.get("skssqq");
        String skssz = mainTableMap.get("skssqz");
        String zt = mainTableMap.get("accountsettype");
        return String.format("%s_%s_%s_%s_%s_%s", orgId, taxsystem, skssq, skssz, zt, mainTableMap.get("templatetype"));
    }
}
