/*
 * Supplies the declaration-report hooks for the model MultiTableEnum.TSCOO1. getSbbId finds the
 * main-table record by org, template type and tax period, and getModleId resolves the model id
 * from MODEL_MAP. getBillNumber draws a code-rule number for tcct_xfsjfj_declare_query scoped to
 * the org, and getUniKey joins the same four fields the lookup filters on. getModelNumber feeds
 * both getSbbId and getModleId, so they always refer to one model.
 */
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereport.service.impl;

import java.util.Date;
import java.util.Map;
import java.util.Objects;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.taxdeclare.extensionpoint.declarereport.service.DeclareReportService;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class XfsjfjDeclareReportServiceImpl implements DeclareReportService {

    private static final String TCCT_DECLARE = "tcct_xfsjfj_declare_query";

    @Override
    public Long getSbbId(Map<String, String> params) {
        // Long.valueOf throws NumberFormatException if "orgid" is missing or not numeric.
        Long orgId = Long.valueOf(params.get("orgid"));
        Date skssq = DateUtils.stringToDate(params.get("skssqq"));
        Date skssz = DateUtils.stringToDate(params.get("skssqz"));

        QFilter defaultQfilter = new QFilter("org", QCP.equals, orgId)
                .and("templatetype", QCP.equals, params.get("templatetype"))
                .and("skssqq", QCP.equals, skssq)
                .and("skssqz", QCP.equals, skssz);
        MultiTableEnum modelNumber = MultiTableEnum.getMultiTableByModelNumber(getModelNumber());
        if (modelNumber != null){
            // Only the id is selected; null is returned when the model has no enum entry or no row
            // matches.
            DynamicObject dynamicObject = QueryServiceHelper.queryOne(modelNumber.getDeclareMainTable(), "id", new QFilter[] {defaultQfilter});
            if (Objects.nonNull(dynamicObject)){
                return dynamicObject.getLong("id");
            }
        }
        return null;
    }

    private String getModelNumber(){
       return MultiTableEnum.TSCOO1.getModel();
    }

    @Override
    public Long getModleId() {
        // The first MODEL_MAP entry whose value matches TSCOO1's model, ignoring case, gives the
        // id as a Long; 0 when none does.
        Map<String, String> modelMap =  MultiTableEnum.MODEL_MAP;
        for (Map.Entry<String, String > entry : modelMap.entrySet()){
            if (this.getModelNumber().equalsIgnoreCase(entry.getValue())){
                return Long.valueOf(entry.getKey());
            }
        }
        return 0L;
    }



    @Override
    public String getBillNumber(Date startDate, Date endDate, String orgId, Map<String, String> businessParams) {
        ICodeRuleService codeRuleService = ServiceFactory.getService(ICodeRuleService.class);
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(TCCT_DECLARE);
        dynamicObject.set("org",orgId);
        dynamicObject.set("skssqq",startDate);
        dynamicObject.set("skssqz",endDate);
        // The org id goes in as the third argument, alongside the transient object that carries
        // org and period for the rule.
        return codeRuleService.getNumber(TCCT_DECLARE,dynamicObject,orgId);
    }

    @Override
    public String getUniKey(Map<String, String> mainTableMap) {
        String orgId = mainTableMap.get("org");
        String skssq = mainTableMap.get("skssqq");
        String skssz = mainTableMap.get("skssqz");
        // Example: org 10 and templatetype T give 10_<skssqq>_<skssqz>_T; any missing key prints
        // as the text null.
        return String.format("%s_%s_%s_%s", orgId, skssq, skssz, mainTableMap.get("templatetype"));
    }
}
