/*
 * Finds declaration data keyed by tax system, tax area group, tax type and draft purpose as well
 * as org, templatetype and period. getSbbId parses all of these from strings into one equality
 * filter on the model's main table. getBillNumber picks one of two list entities from draftpurpose
 * and asks the code rule service for a number. getDeclareMainQueryExtendFilter builds the matching
 * filter from object parameters, falling back from taxcategory to taxtype. getUniKey and
 * getDeclareMainQueryMainFilter give a grouping key and the base org/template/period filters.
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
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.taxdeclare.extensionpoint.declarereport.service.DeclareReportService;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 跨境申报表创建获取申报id的方法实现类
 */
public class OverseasDeclareReportServiceImpl implements DeclareReportService {

    /**
     * Entity used for bill numbers when draftpurpose is anything other than "sjjt", including
     * null.
     */
    public static final String GTCP_NORMAL_DRAFT_LIST = "gtcp_normal_draft_list";

    /**
     * Entity used for bill numbers when draftpurpose is "sjjt" in any letter case.
     */
    public static final String GTCP_NORMAL_JT_LIST = "gtcp_normal_jt_list";

    @Override
    public Long getSbbId(Map<String, String> params) {
        // orgid, taxareagroup, taxtype and taxsystem must all be numeric text, or Long.valueOf
        // throws before any query runs.
        Long orgId = Long.valueOf(params.get("orgid"));
        Long taxareagroup = Long.valueOf(params.get("taxareagroup"));
        Long taxtype = Long.valueOf(params.get("taxtype"));
        Long taxsystem = Long.valueOf(params.get("taxsystem"));
        String draftpurpose = params.get("draftpurpose");
        Date skssq = DateUtils.stringToDate(params.get("skssqq"));
        Date skssz = DateUtils.stringToDate(params.get("skssqz"));
        // Eight equality conditions are combined with and; draftpurpose is compared as a string,
        // so a null parameter is put into the filter as null.
        QFilter defaultQfilter = new QFilter("org", "=", orgId)
                .and("templatetype", "=", params.get("templatetype"))
                .and("skssqq", "=", skssq)
                .and("skssqz", "=", skssz)
                .and("taxsystem", "=", taxsystem)
                .and("taxareagroup", "=", taxareagroup)
                .and("draftpurpose", "=", draftpurpose)
                .and("taxtype", "=", taxtype);
        // An unknown model and a query with no matching row both return null.
        MultiTableEnum modelNumber = MultiTableEnum.getMultiTableByModelNumber(getModelNumber());
        if (modelNumber != null) {
            DynamicObject dynamicObject = QueryServiceHelper.queryOne(modelNumber.getDeclareMainTable(), "id", new QFilter[]{defaultQfilter});
            if (dynamicObject != null) {
                return dynamicObject.getLong("id");
            }
        }
        return null;
    }

    @Override
    public Long getModleId() {
        Map<String, String> modelMap = MultiTableEnum.MODEL_MAP;
        for (Map.Entry<String, String> entry : modelMap.entrySet()) {
            // The first entry in iteration order whose value matches ignoring case gives the key;
            // 0 means none matched.
            if (getModelNumber().equalsIgnoreCase(entry.getValue())) {
                return Long.valueOf(entry.getKey());
            }
        }
        return 0L;
    }

    @Override
    public String getBillNumber (Date startDate, Date endDate, String orgId, Map<String, String> businessParams) {
        String draftpurpose = businessParams.get("draftpurpose");
        // equalsIgnoreCase returns false for null, so a missing draftpurpose selects the draft
        // list entity.
        String entityName = "sjjt".equalsIgnoreCase(draftpurpose) ? GTCP_NORMAL_JT_LIST : GTCP_NORMAL_DRAFT_LIST;
        ICodeRuleService codeRuleService = ServiceFactory.getService(ICodeRuleService.class);
        DynamicObject dyo = BusinessDataServiceHelper.newDynamicObject(entityName);
        dyo.set("org", orgId);
        dyo.set("taxareagroup", businessParams.get("taxareagroup"));
        // taxcategory takes precedence, and taxtype is used only when taxcategory is absent from
        // businessParams.
        String value = businessParams.get("taxcategory") == null ? businessParams.get("taxtype") : businessParams.get("taxcategory");
        dyo.set("taxtype", value);
        dyo.set("skssqq",startDate);
        dyo.set("skssqz",endDate);
        // The object is unsaved and only feeds the code rule. If a bill already has the read
        // number, getNumber is called once and the number is read again; that value is returned
        // without another existence check.
        String number = codeRuleService.readNumber(entityName, dyo, null);
        boolean exists = QueryServiceHelper.exists(entityName, new QFilter[]{new QFilter("billno", "=", number)});
        if (exists) {
            codeRuleService.getNumber(entityName, dyo, null);
            number = codeRuleService.readNumber(entityName, dyo, null);
        }
    	return number;
    }

    private String getModelNumber() {
        return MultiTableEnum.TSD001.getModel();
    }

    /**
     * 获取不同模板申报主表的查询条件扩展参数
     */
    @Override
    public QFilter getDeclareMainQueryExtendFilter(Map<String, Object> extendParams) {
        // A null map yields a null filter rather than an empty one.
        if (extendParams == null) {
            return null;
        }
        // Each absent id becomes 0; a present value is parsed from its text form, so non-numeric
        // text throws.
        long taxsystemId = extendParams.get("taxsystem") == null ? 0 : Long.parseLong(extendParams.get("taxsystem").toString());
        long taxareagroupId = extendParams.get("taxareagroup") == null ? 0 : Long.parseLong(extendParams.get("taxareagroup").toString());
        long taxcategoryId = extendParams.get("taxcategory") == null ? 0 : Long.parseLong(extendParams.get("taxcategory").toString());
        // taxtype is used only when taxcategory is absent or 0. For example, taxcategory "7" with
        // taxtype "5" filters on 7, while no taxcategory with taxtype "5" filters on 5.
        taxcategoryId = taxcategoryId == 0 ? extendParams.get("taxtype") == null ? 0 : Long.parseLong(extendParams.get("taxtype").toString()) : taxcategoryId;
        // ObjectUtils.isEmpty treats null and an empty string as empty, and both become "".
        String draftpurpose = ObjectUtils.isEmpty(extendParams.get("draftpurpose")) ? "" : extendParams.get("draftpurpose").toString();
        QFilter qFilterFinal = new QFilter("taxsystem", "=", taxsystemId)
                .and("taxareagroup", "=", taxareagroupId)
                .and("taxtype", "=", taxcategoryId)
                .and("draftpurpose", "=", draftpurpose);
        return qFilterFinal;
    }

    @Override
    public String getUniKey(Map<String, String> mainTableMap) {
        String orgId = mainTableMap.get("org");
        String skssq = mainTableMap.get("skssqq");
        String skssz = mainTableMap.get("skssqz");
        String taxSystem = mainTableMap.get("taxationsys");
        String taxCategory = mainTableMap.get("taxtype");
        String taxAreaGroup = mainTableMap.get("taxareagroup");
        String templateType = mainTableMap.get("templateType");
        String draftpurpose = mainTableMap.get("draftpurpose");
        // The parts run org, taxationsys, taxtype, taxareagroup, skssqq, skssqz, draftpurpose,
        // templateType, in that order. This order, and the taxationsys and templateType keys,
        // differ from the fields that getSbbId filters on.
        return String.format("%s_%s_%s_%s_%s_%s_%s_%s", orgId, taxSystem, taxCategory, taxAreaGroup, skssq, skssz, draftpurpose, templateType);
    }

    public List<QFilter> getDeclareMainQueryMainFilter(long orgId, String type, String startData, String endData) {
        // month is 0, so both period dates are shifted by zero months after parsing.
        int month = 0;
        List<QFilter> qFilters = new ArrayList<>();
        // The four filters are returned as separate list items, and the caller decides how to
        // combine them.
        qFilters.add(new QFilter("org", "=", orgId));
        qFilters.add(new QFilter("templatetype", "=", type));
        qFilters.add(new QFilter("skssqq", "=", DateUtils.addMonth(DateUtils.stringToDate(startData), month)));
        qFilters.add(new QFilter("skssqz", "=", DateUtils.addMonth(DateUtils.stringToDate(endData), month)));
        return qFilters;
    }
}
