/*
 * Serves the declare-report extension point for the accrual-versus-declaration comparison list.
 * getSbbId matches a declaration on org, taxsystem, accountsettype, period, templatetype and
 * comparisontype. getDeclareMainQueryExtendFilter adds taxsystem, accountsettype and
 * comparisontype to the main query. getUniKey builds its key from every one of these except
 * comparisontype. Bill numbers come from the code rule of itp_accrualdec_than_list, and the model
 * id comes from the TSD001 enum entry.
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

public class JtysbbdDeclareReportServiceImpl  implements DeclareReportService {
    /**
     * Entity used as the code-rule target and checked for a billno that is already taken.
     */
    private static final String ITP_ACCRUALDEC_THAN_LIST = "itp_accrualdec_than_list";
    private static final Long GYXJZ_ID = 1544973716101142528L;
    private static final Long ZGYJJF_ID = 1544973716981946369L;

    /**
     * Returns the id of the main-table row that equals the params on all seven fields, or null.
     * Both orgid and taxsystem must parse as longs, or Long.valueOf throws NumberFormatException.
     */
    @Override
    public Long getSbbId(Map<String, String> params) {
        Long orgId = Long.valueOf(params.get("orgid"));
        Long taxsystemId = Long.valueOf(params.get("taxsystem"));
        Date skssq = DateUtils.stringToDate(params.get("skssqq"));
        Date skssz = DateUtils.stringToDate(params.get("skssqz"));
        String accountsettype = params.get("accountsettype");
        String comparisonType = params.get("comparisontype");//比对类型
        QFilter defaultQfilter = new QFilter("org", "=", orgId)
                .and("templatetype", "=", params.get("templatetype"))
                .and("taxsystem", "=", taxsystemId)
                .and("accountsettype", "=", accountsettype)
                .and("skssqq", "=", skssq)
                .and("skssqz", "=", skssz)
                .and("comparisontype", "=", comparisonType);
        // Without an enum entry for the model number, no query runs and null is returned.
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
     * Returns the first MODEL_MAP key whose value matches the model number (ignoring case), as a
     * long. It returns 0 when nothing matches.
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
        return MultiTableEnum.TSD001.getModel();
    }

    /**
     * Previews the next number for the org and period. If that billno already exists, getNumber is
     * called once and the number is read again. The second value is returned without another
     * existence check.
     */
    @Override
    public String getBillNumber(Date startDate, Date endDate, String orgId, Map<String, String> businessParams) {
        ICodeRuleService codeRuleService = (ICodeRuleService) ServiceFactory.getService(ICodeRuleService.class);
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(ITP_ACCRUALDEC_THAN_LIST);
        dynamicObject.set("org",orgId);
        dynamicObject.set("skssqq",startDate);
        dynamicObject.set("skssqz",endDate);
        String number = codeRuleService.readNumber(ITP_ACCRUALDEC_THAN_LIST, dynamicObject, null);
        boolean exists = QueryServiceHelper.exists(ITP_ACCRUALDEC_THAN_LIST,
                new QFilter[]{new QFilter("billno", "=", number)});
        if(exists){
            codeRuleService.getNumber(ITP_ACCRUALDEC_THAN_LIST, dynamicObject, null);
            number = codeRuleService.readNumber(ITP_ACCRUALDEC_THAN_LIST, dynamicObject, null);
        }
        return number;
    }

    @Override
    public QFilter getDeclareMainQueryExtendFilter(Map<String, Object> extendParams) {
        // 按税系、核算组织性质、比对类型过滤
        if (extendParams == null) {
            return null;
        }
        // A missing taxsystem becomes 0, and a missing accountsettype or comparisontype becomes
        // the empty string. So an empty map gives taxsystem=0 with both text fields empty. The two
        // text values are cast, so a non-string value throws ClassCastException.
        Long taxsystemId = extendParams.get("taxsystem") == null ? 0L : Long.parseLong(extendParams.get("taxsystem").toString());
        String accountsettype = extendParams.get("accountsettype") == null ? "" : (String) extendParams.get("accountsettype");
        String comparisonType = extendParams.get("comparisontype") == null ? "" : (String) extendParams.get("comparisontype");
        return new QFilter("taxsystem", "=", taxsystemId)
                .and("accountsettype", "=", accountsettype)
                .and("comparisontype", "=", comparisonType);
    }

    /**
     * A missing value prints as null. comparisontype, although getSbbId matches on it, is left out
     * of the key, so two records that differ only in comparison type get the same key.
     */
    @Override
    public String getUniKey(Map<String, String> mainTableMap){
        String orgId = mainTableMap.get("org");
        String taxsystem = mainTableMap.get("taxsystem");
        String skssq = mainTableMap.get("skssqq");
        String skssz = mainTableMap.get("skssqz");
        String zt = mainTableMap.get("accountsettype");
        String templateType = mainTableMap.get("templatetype");
        //组织，税系，所属期起，所属期止，核算组织性质，申报类型
        return String.format("%s_%s_%s_%s_%s_%s",orgId,taxsystem,skssq,skssz,zt,templateType);
    }
}
