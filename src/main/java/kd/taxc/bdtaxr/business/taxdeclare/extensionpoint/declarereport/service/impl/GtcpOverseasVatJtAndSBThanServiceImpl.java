/*
 * Serves the declare-report extension point for an overseas VAT accrual-versus-declaration
 * comparison report. getBillNumber draws numbers for gtcp_jt_declare_than_list.
 * getDeclareMainQueryExtendFilter and getDeclareMainQueryMainFilter build the conditions for the
 * main-table query, and getModleId maps the literal model number to an id. getSbbId returns null,
 * so this class resolves no existing declaration id.
 */
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereport.service.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.taxdeclare.extensionpoint.declarereport.service.DeclareReportService;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 海外增值税计提与申报比对
 */
public class GtcpOverseasVatJtAndSBThanServiceImpl implements DeclareReportService {

    @Override
    public Long getSbbId(Map<String, String> params) {
        return null;
    }

    /**
     * Returns the key of the first MODEL_MAP entry whose value matches the model number (ignoring
     * case), as a long. It returns 0 if there is no match.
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

    /**
     * Creates the code-rule data object from gtcp_normal_jt_list and fills it with org, the
     * period, and the taxsystem, taxtype and taxareagroup values from businessParams, which must
     * not be null. The object is then passed to the rule of gtcp_jt_declare_than_list. If a record
     * with the previewed billno loads, getNumber is called once and the number is read again.
     */
    @Override
    public String getBillNumber(Date startDate, Date endDate, String orgId, Map<String, String> businessParams) {
        ICodeRuleService codeRuleService = (ICodeRuleService) ServiceFactory.getService(ICodeRuleService.class);
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("gtcp_normal_jt_list");
        dynamicObject.set("org",orgId);
        dynamicObject.set("skssqq",startDate);
        dynamicObject.set("skssqz",endDate);

        dynamicObject.set("taxsystem" ,businessParams.get("taxsystem"));
        dynamicObject.set("taxtype" ,businessParams.get("taxtype"));
        dynamicObject.set("taxareagroup" ,businessParams.get("taxareagroup"));

        String number = codeRuleService.readNumber("gtcp_jt_declare_than_list", dynamicObject, null);
        DynamicObject obj = BusinessDataServiceHelper.loadSingle("gtcp_jt_declare_than_list", "id", new QFilter[]{new QFilter("billno", "=", number)});
        if(obj != null){
            codeRuleService.getNumber("gtcp_jt_declare_than_list", dynamicObject, null);
            number = codeRuleService.readNumber("gtcp_jt_declare_than_list", dynamicObject, null);
        }
        return number;
    }

    /**
     * Builds equality conditions on taxsystem, taxareagroup, taxtype and draftpurpose. For
     * example, taxsystem 5 and taxtype 7 with no taxcategory give taxsystem=5, taxareagroup=0,
     * taxtype=7 and an empty draftpurpose. Any id that is present must parse as a long.
     */
    @Override
    public QFilter getDeclareMainQueryExtendFilter(Map<String, Object> extendParams) {
        if (extendParams == null) {
            return null;
        }

        long taxsystemId = extendParams.get("taxsystem") == null ? 0L : Long.parseLong(extendParams.get("taxsystem").toString());
        long taxareagroupId = extendParams.get("taxareagroup") == null ? 0L : Long.parseLong(extendParams.get("taxareagroup").toString());
        long taxcategoryId = extendParams.get("taxcategory") == null ? 0L : Long.parseLong(extendParams.get("taxcategory").toString());
        // 未传税种时取 taxtype
        if (taxcategoryId == 0L) {
            taxcategoryId = extendParams.get("taxtype") == null ? 0L : Long.parseLong(extendParams.get("taxtype").toString());
        }
        // ObjectUtils.isEmpty treats null and an empty string alike, so both become the empty
        // string.
        String draftpurpose = ObjectUtils.isEmpty(extendParams.get("draftpurpose")) ? "" : extendParams.get("draftpurpose").toString();

        return new QFilter("taxsystem", "=", taxsystemId)
                .and("taxareagroup", "=", taxareagroupId).and("taxtype", "=", taxcategoryId)
                .and("draftpurpose", "=", draftpurpose);
    }

    /**
     * Returns four exact-match conditions: org, templatetype, and the period start and end parsed
     * from strings. With month at 0, addMonth shifts neither date.
     */
    public List<QFilter> getDeclareMainQueryMainFilter(long orgId, String type, String startData, String endData) {
        int month = 0;
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter("org", "=", orgId));
        qFilters.add(new QFilter("templatetype", "=", type));
        qFilters.add(new QFilter("skssqq", "=", DateUtils.addMonth(DateUtils.stringToDate(startData), month)));
        qFilters.add(new QFilter("skssqz", "=", DateUtils.addMonth(DateUtils.stringToDate(endData), month)));
        return qFilters;
    }

    /**
     * Literal model number that getModleId looks up in MODEL_MAP.
     */
    private String getModelNumber() {
        return "TSD001";
    }

}
