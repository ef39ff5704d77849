/*
 * Serves the declare-report extension point for the rdesd_fzz_gx_query_list report. It finds an
 * existing declaration by org, template type and period, resolves the model id from the TSD001
 * enum entry, and builds a four-part uniqueness key. Bill numbering is done by a three-argument
 * overload, while the interface's four-argument getBillNumber returns null.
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

public class GxDeclareReportServiceImpl implements DeclareReportService {

    /**
     * Entity targeted by the code rule and checked for a used billno in the three-argument
     * getBillNumber.
     */
    private static final String ENTITY_NAME = "rdesd_fzz_gx_query_list";

    /**
     * Matches the main table of the model's MultiTableEnum entry on org, templatetype and both
     * period bounds. It returns the id of the row found, or null. The orgid value must parse as a
     * long.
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
            if (dynamicObject != null){
                return dynamicObject.getLong("id");
            }
        }
        return null;
    }


    /**
     * Returns the key of the first MODEL_MAP entry whose value equals the model number (ignoring
     * case), parsed as a long. It returns 0 when none matches.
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

    @Override
    public String getBillNumber(Date startDate, Date endDate, String orgId, Map<String, String> businessParams) {
        return null;
    }

    private String getModelNumber() {
        return MultiTableEnum.TSD001.getModel();
    }

    /**
     * Previews the next number for the org and period. If that billno is taken, it takes one
     * number through getNumber and reads again, returning the re-read value without checking it.
     */
    public String getBillNumber(Date startDate, Date endDate, String orgId) {
        ICodeRuleService codeRuleService = (ICodeRuleService) ServiceFactory.getService(ICodeRuleService.class);
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
        dynamicObject.set("org",orgId);
        dynamicObject.set("skssqq",startDate);
        dynamicObject.set("skssqz",endDate);
        String number = codeRuleService.readNumber(ENTITY_NAME, dynamicObject, null);
        boolean exists = QueryServiceHelper.exists(ENTITY_NAME,
                new QFilter[]{new QFilter("billno", "=", number)});
        if(exists){
            codeRuleService.getNumber(ENTITY_NAME, dynamicObject, null);
            number = codeRuleService.readNumber(ENTITY_NAME, dynamicObject, null);
        }
        return number;
    }

    /**
     * Null adds no extra conditions to the main query.
     */
    @Override
    public QFilter getDeclareMainQueryExtendFilter(Map<String, Object> extendParams){
        return null;
    }

    /**
     * A missing value prints as null. For example, org 100 with templatetype T gives
     * 100_start_end_T, with the period strings in place.
     */
    @Override
    public String getUniKey(Map<String, String> mainTableMap){
        String orgId = mainTableMap.get("org");
        String skssq = mainTableMap.get("skssqq");
        String skssz = mainTableMap.get("skssqz");
        //组织，所属期起，所属期止，申报类型
        return String.format("%s_%s_%s_%s",orgId,skssq,skssz,mainTableMap.get("templatetype"));
    }
}
